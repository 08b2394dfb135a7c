/*
 * Shows a column model in an embedded grid view and lets the user mark the selected rows as
 * present or absent. The Set and Reset buttons write true or false into the grid model's "P"
 * column. Both buttons are enabled only while rows are selected and the grid model is expanded.
 * Table changes and settled selection changes both recompute that state.
 */
package xcnf.core.view.export.dialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Optional;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.Labels;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.CnfView;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

public class ColumnSelectionPanel extends JPanel implements ListSelectionListener, TableModelListener {

	private static final long serialVersionUID = 1L;

	private final GridColumnModel myColumnModel;

	protected ViewPanel myGridPanel;

	private XJButton mySetButton, myResetButton;

	protected final CnfView cnfView;

	public ColumnSelectionPanel(ViewModel model, GridColumnModel columnModel, String treeSpec) {
		this.myColumnModel = columnModel;
		cnfView = new CnfView(null, model, myColumnModel, CnfView.TabFilter.TAB_MASK, false);
		initialize(this, treeSpec);
	}

	/**
	 * The buttons are built before the model listener is added and before updateButtonState runs,
	 * because both of those dereference them. The grid is expanded once, after setup.
	 */
	protected void initialize(final Container container, final String treeSpec) {
		container.setLayout(new BorderLayout());

		myGridPanel = cnfView.getGridPanel();
		myGridPanel.getCnfTable().setEditingClickCount(1);
		myGridPanel.getCnfTable().setSurrendersFocusOnKeystroke(false);
		myGridPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().addListSelectionListener(this));
		container.add(myGridPanel.getComponent(), BorderLayout.CENTER);
		container.add(buildButtonPanel(), BorderLayout.SOUTH);

		getGridModel().addTableModelListener(this);
		myGridPanel.doExpand();
		updateButtonState();
	}

	private JPanel buildButtonPanel() {
		mySetButton = new XJButton().small();
		mySetButton.setText(Labels.setLabel());
		mySetButton.addActionListener(event -> setSelectedColumns(Boolean.TRUE));

		myResetButton = new XJButton().small();
		myResetButton.setText(Labels.resetLabel());
		myResetButton.addActionListener(event -> setSelectedColumns(Boolean.FALSE));

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(mySetButton);
		buttonPanel.add(myResetButton);
		return buttonPanel;
	}

	/**
	 * Does nothing when there is no JTable or no selection. The grid panel saves its selection
	 * before the writes and restores it after the table selection is cleared.
	 */
	private void setSelectedColumns(Boolean columnPresent) {
		Optional<JTable> optionalTable = myGridPanel.getOptionalJTable();
		if (optionalTable.isEmpty()) {
			return;
		}
		final JTable table = optionalTable.get();
		if (table.getSelectionModel().isSelectionEmpty()) {
			return;
		}
		final int[] selectedRows = JTables.selectedModelRowsOf(table);
		
		myGridPanel.saveSelection();
		// The P column index is looked up by name once, and every selected model row gets the same
		// value.
		final int pIndex = getGridModel().findColumn("P");
		for (int selectedRow : selectedRows) {
			getGridModel().setValueAt(columnPresent, selectedRow, pIndex);
		}
		table.clearSelection();
		myGridPanel.restoreSelection();
	}

	@Override
	public void tableChanged(TableModelEvent event) {
		updateButtonState();
	}

	/**
	 * Adjusting events, e.g. during a drag, are skipped so the buttons update once the selection
	 * settles.
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		if (!event.getValueIsAdjusting()) {
			updateButtonState();
		}
	}

	private void updateButtonState() {
		final boolean isEnabled = ViewPanels.getSelectedRowCount(myGridPanel) > 0 && getGridModel().isExpanded();
		mySetButton.setEnabled(isEnabled);
		myResetButton.setEnabled(isEnabled);
	}

	/**
	 * When the grid is reduced, expanding and reducing again rebuilds the reduced view after a
	 * column move.
	 */
	public void columnMoved() {
		assert myGridPanel != null;
		if (!myGridPanel.getViewModel().isExpanded()) {
			myGridPanel.doExpand();
			myGridPanel.doReduce();
		}
	}

	protected GridColumnModel getColumnModel() {
		return myColumnModel;
	}

	private ViewModel getGridModel() {
		return myGridPanel.getViewModel();
	}

	/**
	 * Non-editable sets the editing click count to 0; editable restores the single-click editing
	 * that initialize sets.
	 */
	public void setEditable(boolean editable) {
		myGridPanel.getCnfTable().setEditingClickCount(editable ? 1 : 0);
	}
}
