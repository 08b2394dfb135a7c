/*
 * Opens another view for the row selected in this panel's table, restricted to the object id read
 * from that row. parseParams must run before init: it sets the target view name and the id column
 * name, and init turns that name into a column index through the view model. init registers the
 * open action with the panel's action handler, using shouldEnableCommand as its condition, and a
 * double click takes the same path. doOpenObject reads the id from the selected model row and
 * passes it to createTargetViewFor, which builds a parameterised where clause on the target id
 * column.
 */
package xcnf.core.view.panel.cmd;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import com.google.common.base.Splitter;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.swing.XJButton;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Kommandobereich, der zur ausgewählten Zeile eine Ziel-View öffnet, gefiltert auf die Objekt-Id der Zeile.
 * Parameter: {@code Zielview Spaltenname-Objekt-Id [Spaltenname-Id-in-Zielview]}.
 */
public class CallObjectViewCmdPanel extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	/** Name der Ziel-View */
	protected String targetViewName;
	/** Spalte der Objekt-Id in dieser View */
	protected int objectIdColumnIndex = -1;

	/**
	 * Set by parseParams; init resolves it to objectIdColumnIndex.
	 */
	private String objectIdColumnName;
	/**
	 * Used when the parameters give only two tokens.
	 */
	private String targetIdColumnName = "ID";

	@ConfigurableConstructor
	public CallObjectViewCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	/**
	 * @return Beschreibung der erwarteten Parameter für Fehlermeldungen
	 */
	protected String configParamsInfo() {
		return "'{Ziel-View} {Spaltenname Objekt-Id} [{Spaltenname Id der Ziel-View}]'";
	}

	@Override
	public void parseParams(final String params) {
		// Splits on single spaces and drops empty pieces, so runs of spaces act as one separator;
		// null is treated like no tokens. Example: "Orders  CUST_ID" gives two tokens, and the
		// target column stays "ID".
		final Iterator<String> iter = params == null ? Collections.emptyIterator()
				: Splitter.on(' ').omitEmptyStrings().trimResults().split(params).iterator();
		if (!iter.hasNext()) {
			throw new IllegalArgumentException("Parameter fehlen: " + configParamsInfo());
		}
		targetViewName = iter.next();
		// A single token has already set targetViewName when this check throws.
		if (!iter.hasNext()) {
			throw new IllegalArgumentException("Parameter fehlen: " + configParamsInfo());
		}
		objectIdColumnName = iter.next();
		// A third token replaces "ID"; any further tokens are ignored.
		if (iter.hasNext()) {
			targetIdColumnName = iter.next();
		}
	}

	@Override
	public void init() {
		// If the column is missing the index stays -1. The error goes through Global.err, but init
		// still builds the button, and shouldEnableCommand then keeps the action disabled.
		objectIdColumnIndex = getViewPanel().getViewModel().findColumn(objectIdColumnName);
		if (objectIdColumnIndex == -1) {
			Global.err(getViewContext(), "Die Spalte '" + objectIdColumnName + "' konnte nicht gefunden werden!");
		}
		final Action openAction = new AbstractAction(Labels.openLabel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				doOpenObject();
			}
		};
		// The action is registered together with shouldEnableCommand as its enable condition for
		// the current model and selection.
		getViewPanel().getActionHandler().add(openAction, this::shouldEnableCommand);
		final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panel.add(new XJButton(openAction));
		add(panel);
	}

	@Override
	public void doubleClick() {
		// A double click does not pass through the enable condition, so doOpenObject checks the
		// selection itself.
		doOpenObject();
	}

	/**
	 * @return ob das Kommando bei der Auswahl möglich ist
	 */
	protected boolean shouldEnableCommand(final ViewModel viewModel, final int[] selected) {
		// True only when the id column was found and at least one row is selected.
		return objectIdColumnIndex != -1 && selected.length > 0;
	}

	/**
	 * Öffnet die Ziel-View zur ausgewählten Zeile.
	 */
	protected void doOpenObject() {
		if (ViewPanels.isSelectionEmpty(getViewPanel())) {
			return;
		}
		// Only one model row is used, so with several rows selected a single target view opens.
		final int row = ViewPanels.selectedModelRowOf(getViewPanel());
		final Object objectId = getViewPanel().getViewModel().getValueAt(row, objectIdColumnIndex);
		// The id is wrapped in a one-element array, so the IN clause gets exactly one placeholder.
		createTargetViewFor(targetViewName, new Object[] { objectId }).setVisible(true);
	}

	/**
	 * Erzeugt den Frame der Ziel-View, eingeschränkt auf die Objekt-Ids.
	 */
	protected final ViewFrame createTargetViewFor(final String viewName, final Object[] objectIds) {
		// One "?" per id, joined by commas. For three ids the clause becomes "ID in (?,?,?)", and
		// the ids are bound as parameters instead of being pasted into the text.
		final String placeholders = String.join(",", Collections.nCopies(objectIds.length, "?"));
		return ViewFrameGenerator.generator(getViewContext())
				.viewName(viewName)
				.where(targetIdColumnName + " in (" + placeholders + ")", objectIds)
				.generateViewFrame();
	}
}
