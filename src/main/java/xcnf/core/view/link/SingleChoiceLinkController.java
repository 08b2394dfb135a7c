package xcnf.core.view.link;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanels;

/**
 * This link control enables link conditions if any/all rows match one of the choice values.
 *
 */
public class SingleChoiceLinkController extends AbstractSelectionLinkController implements AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	/**
	 * (Display) name of the column to test on single choice values.
	 */
	@ConfigurableField(
			editor = EditorString.class,
			optional = false,
			jsonField = "columnName",
			label = "Single choice column name",
			description = "Name of the column whose value must match one of the designated choice alternatives."
		)
	@EditorString.EdOptsString
	private String singleChoiceColumnName;

	/**
	 * possible values for the enabling link.
	 */
	@ConfigurableField(
			editor = EditorList.class,
			optional = false,
			jsonField = "columnValues",
			label = "Alternative choice values",
			description = "Liste von Updatern, die in der angegebenen Reihenfolge angewendet werden."
		)
	@EditorList.EdOptsList(editor = EditorString.class)
	@EditorString.EdOptsString
	private List<String> alternativeChoiceValues;

	/**
	 * Flag whether all selected rows shall match one of the given choice alternatives.
	 * If not, it suffices that any selected row matches one of the enabling values.
	 */
	@ConfigurableField(
			editor = EditorBoolean.class,
			optional = true,
			description = "Flag whether all selected rows shall match one of the given choice alternatives."
		)
	@EditorBoolean.EdOptsBool
	private boolean allMatch;

	/**
	 * Constant cache of all enabling values for efficient lookups.
	 */
	protected final Supplier<Set<String>> enablingValuesSupplier = Suppliers.memoize(() -> alternativeChoiceValues.stream().collect(Collectors.toSet()));

	/**
	 * {@inheritDoc}
	 * Expects at least the column name and one other parameter.
	 */
	@Override
	public void parseParams(String params) {
		// The first whitespace-separated token is the class name; after it come the column name
		// and at least one value.
		Iterator<String> parameters = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(params).iterator();
		// An empty or blank string makes next() throw NoSuchElementException, not the
		// IllegalArgumentException below.
		parameters.next();	// class only
		if (!parameters.hasNext())
			throw newIllegalArgumentException(params);
		singleChoiceColumnName = parameters.next();
		alternativeChoiceValues = new ArrayList<>();
		while (parameters.hasNext())
			alternativeChoiceValues.add(parameters.next());
		// A column name alone is rejected too, so at least three tokens are needed.
		if (alternativeChoiceValues.isEmpty())
			throw newIllegalArgumentException(params);
	}

	private static IllegalArgumentException newIllegalArgumentException(String params) {
		String msg = "Requires at least 3 parameters, i.e. <Link Ctrl Class> <Column Name> <Column Value>+: ";
		return new IllegalArgumentException(msg + params);
	}

	/**
	 * Provides the control column name for derived classes.
	 * @return name of the controlling column
	 */
	protected final String getColumnName() {
		return singleChoiceColumnName;
	}

	@Override
	protected boolean checkConditionOnSelectedRows() {
		ViewModel viewModel = getControllingViewPanel().getViewModel();
		if (ViewModels.isEmpty(viewModel))
			return false;
		int[] selected = ViewPanels.selectedModelRowsOf(getControllingViewPanel());
		IntPredicate rowMatchesEnablingValue = rowIndex ->
				enablingValuesSupplier.get().contains(Objects.toString(ViewModels.getOptionalValueAtQuietly(viewModel, rowIndex, singleChoiceColumnName).orElse(null)));
		// With no selected rows allMatch gives true and anyMatch gives false.
		return allMatch ? IntStream.of(selected).allMatch(rowMatchesEnablingValue) : IntStream.of(selected).anyMatch(rowMatchesEnablingValue)
				;
	}

}
