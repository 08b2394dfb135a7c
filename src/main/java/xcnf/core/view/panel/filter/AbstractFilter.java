package xcnf.core.view.panel.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;

import xcnf.core.swing.JTables;
import xcnf.core.swing.XJToggleTipButton;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Ein Filterelement des {@link SimpleFilterPanel}s: ein Umschalter mit der Spaltenbezeichnung, der einen Selektor
 * des {@link FilterModel}s ein- und ausschaltet, und ein Eingabeelement für den Filterwert.
 */
public abstract class AbstractFilter extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Umschalter (Filter an/aus) mit der Spaltenbezeichnung */
	protected XJToggleTipButton toggleButton;
	/** das gefilterte Modell */
	protected FilterModel filterModel;
	/** Spalte des Filters, -1 wenn keine */
	protected int columnIndex = -1;
	/** Selektor des Filters im Modell */
	protected AbstractSelector selector;
	/** Filter ist anfangs eingeschaltet */
	protected boolean myEnabled;
	/** die gefilterte Tabelle */
	protected JTable myJTable;

	private ViewPanel myViewPanel;

	protected AbstractFilter(final String label) {
		super(new BorderLayout());
		toggleButton = new XJToggleTipButton();
		toggleButton.setText(label);
		// Clicks only. setSelected calls elsewhere fire no action event, so they never reach
		// toggleAction.
		toggleButton.addActionListener(event -> toggleAction());
		add(toggleButton, BorderLayout.WEST);
	}

	/**
	 * Liest die Parameter aus der Filterdefinition.
	 */
	public abstract void parseParams(List<String> params);

	/**
	 * Baut das Eingabeelement auf.
	 */
	protected abstract void initControl(boolean enabled);

	/**
	 * Legt den Selektor des Filters im Modell an.
	 */
	protected abstract AbstractSelector addSelector();

	/**
	 * Schaltet den Selektor gemäß dem Umschalter und wertet das Modell aus.
	 *
	 * @return die neue Zeile der zuvor ausgewählten Zeile, -1 wenn keine
	 */
	protected abstract int doToggle();

	/**
	 * Setzt den Filterwert aus seiner Textform.
	 */
	public abstract void initValue(String initValue);

	/**
	 * The column index is set before addSelector, because subclasses build their selector from it.
	 * Without an EditDesc it stays -1 unless addSelector sets it. The toggle becomes usable only
	 * once a model is set.
	 */
	public void setModel(final JTable table, final FilterModel model, final EditDesc editDesc) {
		myJTable = table;
		filterModel = model;
		if (editDesc != null) {
			columnIndex = editDesc.columnIndex;
			toggleButton.setEditDesc(editDesc);
		}
		selector = addSelector();
		toggleButton.setEnabled(true);
	}

	/**
	 * The params are ignored here.
	 */
	public void setModel(final JTable table, final FilterModel model, final EditDesc editDesc, final List<String> params) {
		setModel(table, model, editDesc);
	}

	public void setViewPanel(final ViewPanel viewPanel) {
		myViewPanel = viewPanel;
	}

	public ViewPanel getViewPanel() {
		return myViewPanel;
	}

	public Component getComponent() {
		return this;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public AbstractColumnDesc getColumnDesc() {
		// Requires setModel to have been called first.
		return filterModel.getColumnDesc(columnIndex);
	}

	protected boolean isInitiallyEnabled() {
		return myEnabled;
	}

	/**
	 * @return true wenn der Filter eingeschaltet ist
	 */
	public boolean hasFilterStatus() {
		return toggleButton.isSelected();
	}

	/**
	 * Schaltet den Filter ein oder aus.
	 */
	public void setFilterStatus(final boolean filterOn) {
		// Acts only on a real change, so repeated calls with the same status do not re-evaluate.
		if (toggleButton.isSelected() != filterOn) {
			toggleButton.setSelected(filterOn);
			reselect(doToggle());
		}
	}

	/**
	 * Setzt den Filter auf den Anfangszustand zurück.
	 */
	public void reset() {
		// Only sets the button state, without evaluating. Subclasses adjust the selector before
		// calling this.
		toggleButton.setSelected(myEnabled);
	}

	/**
	 * Filtert mit dem neuen Wert, der Filter wird dabei eingeschaltet.
	 */
	protected void updateFilter(final Object value) {
		// Entering a value switches the filter on.
		if (!toggleButton.isSelected()) {
			toggleButton.setSelected(true);
		}
		filterModel.enableSelector(selector, value);
		reselect(filterModel.evaluate(selector, JTables.selectedModelRowOf(myJTable)));
	}

	/**
	 * Reaktion auf den Umschalter.
	 */
	protected void toggleAction() {
		// By the time this runs, the click has already flipped the button. If an open cell edit
		// cannot be stopped, the flip is undone and the filter stays unchanged.
		if (!EditorControl.stopEditing()) {
			toggleButton.setSelected(!toggleButton.isSelected());
			return;
		}
		reselect(doToggle());
	}

	private void reselect(final int modelRow) {
		// -1 means no row to restore, and rows outside the model are ignored. A row that is
		// filtered out converts to view row -1 and is not selected.
		if (myJTable == null || modelRow < 0 || modelRow >= myJTable.getModel().getRowCount()) {
			return;
		}
		final int viewRow = myJTable.convertRowIndexToView(modelRow);
		if (viewRow >= 0) {
			myJTable.setRowSelectionInterval(viewRow, viewRow);
			myJTable.scrollRectToVisible(myJTable.getCellRect(viewRow, 0, true));
		}
	}
}
