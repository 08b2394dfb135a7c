/*
 * Edits double values as text, filtering keystrokes with a regex that permits partial numbers and
 * parsing the finished text through the column's edit description. Signedness comes from the
 * NumberEditorConfiguration, and select mode uses plain toString and the select parser.
 */
package xcnf.core.view.column.editor;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.text.DocumentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.text.PatternDocumentFilter;
import xcnf.core.util.Loggers;

/**
 * Editor for XCNF data type double.
 *
 */
public class DoubleEditor extends NumberEditor<Double> {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(DoubleEditor.class);

	/**
	 * The input patterns accept incomplete numbers while typing. With a separator of ',' the input
	 * pattern accepts "12," and even an empty string, whereas the full pattern below needs digits
	 * on both sides, as in "12,5".
	 */
	private static final String UNSIGNED_DOUBLE_INPUT_PATTERN = "\\d*(\\" + XCNFSettings.getInstance().getDecimalSeparator() + "\\d*)?";
	static final Pattern COMPILED_UNSIGNED_DOUBLE_INPUT_PATTERN = Pattern.compile(UNSIGNED_DOUBLE_INPUT_PATTERN);
	static final Pattern COMPILED_SIGNED_DOUBLE_INPUT_PATTERN = Pattern.compile("\\-?" + UNSIGNED_DOUBLE_INPUT_PATTERN);
	private static final String UNSIGNED_DOUBLE_PATTERN = "\\d+(\\" + XCNFSettings.getInstance().getDecimalSeparator() + "\\d+)?";
	static final Pattern COMPILED_UNSIGNED_DOUBLE_PATTERN = Pattern.compile(UNSIGNED_DOUBLE_PATTERN);
	static final Pattern COMPILED_SIGNED_DOUBLE_PATTERN = Pattern.compile("\\-?" + UNSIGNED_DOUBLE_PATTERN);
	static final DocumentFilter DOUBLE_FILTER = PatternDocumentFilter.of(COMPILED_SIGNED_DOUBLE_INPUT_PATTERN);

	private final transient DocumentFilter numberFilter;

	/**
	 * Creates a new instance of DoubleEditor.
	 */
	public DoubleEditor() {
		this(NumberEditorFactory.getDefaultNumberEditorConfiguration());
	}

	DoubleEditor(final NumberEditorConfiguration numberEditorConfiguration) {
		super(numberEditorConfiguration);
		// Unsigned configurations get a filter without the optional leading minus; signed ones
		// share the static DOUBLE_FILTER.
		numberFilter = numberEditorConfiguration.isUnsigned() ? PatternDocumentFilter.of(COMPILED_UNSIGNED_DOUBLE_INPUT_PATTERN) : DOUBLE_FILTER;
	}

	/**
	 * @return filter for number fields.
	 */
	@Override
	final DocumentFilter getNumberFilter() {
		return numberFilter;
	}

	@Override
	protected String getTextToEdit() {
		if (myValue == null) {
			return "";
		}
		return isSelectMode ? myValue.toString() : XCNFSettings.getInstance().createDoubleFormat().format(myValue);
	}

	@Override
	protected void updateValue() {
		if (myValue != null) {
			try {
				// On a NumberFormatException the failure is only logged and myValue keeps the raw
				// string; listeners are removed either way.
				myValue = isSelectMode ? parseSelectValue((String) myValue) : parseValue((String) myValue);
			} catch (NumberFormatException ignored) {
				Loggers.logIgnoredThrowable(logger, ignored);
			}
		}
		removeListeners();
	}

	private Object parseSelectValue(String string) {
		return getEditDesc().parseSelectValue(string);
	}

	@Override
	protected Double parseValue(String string) {
		try {
			return (Double) getEditDesc().parseValue(string);

		} catch (ParseException failure) {
			// The ParseException is kept as the cause of a NumberFormatException, which
			// updateValue catches.
			throw (NumberFormatException) (new NumberFormatException().initCause(failure));
		}
	}

}
