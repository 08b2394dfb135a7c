package xcnf.core.util;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Tells the kinds of {@link TableModelEvent}s apart, as the fire methods of
 * {@link javax.swing.table.AbstractTableModel} make them.
 */
public final class TableModelEvents {

	private TableModelEvents() {
	}

	/** The columns changed (fireTableStructureChanged). */
	public static boolean isStructureChangeEvent(TableModelEvent event) {
		// HEADER_ROW is -1, and only structure change events carry it as first row.
		return event.getFirstRow() == TableModelEvent.HEADER_ROW;
	}

	/** Any data may have changed (fireTableDataChanged). */
	public static boolean isTableDataChangeEvent(TableModelEvent event) {
		// fireTableDataChanged sets the last row to Integer.MAX_VALUE, not to the row count, and
		// covers all columns.
		return event.getType() == TableModelEvent.UPDATE && event.getFirstRow() == 0
				&& event.getLastRow() == Integer.MAX_VALUE && event.getColumn() == TableModelEvent.ALL_COLUMNS;
	}

	/** All rows of the model were updated (fireTableRowsUpdated(0, rowCount - 1)). */
	public static boolean isTableRowUpdateEventForAllRows(TableModelEvent event, TableModel model) {
		// The column is not checked, so in a one-row model fireTableCellUpdated(0, c) also
		// matches. The row count is read now, not when the event was fired.
		return event.getType() == TableModelEvent.UPDATE && event.getFirstRow() == 0
				&& event.getLastRow() == model.getRowCount() - 1;
	}

	/** Only the row selected in the view panel of the model was updated. */
	public static boolean isCurrentRowUpdated(TableModelEvent event, ViewModel viewModel) {
		// Events spanning several rows and header events with a negative row give false.
		if (event.getType() != TableModelEvent.UPDATE || event.getFirstRow() != event.getLastRow()
				|| event.getFirstRow() < 0) {
			return false;
		}
		ViewPanel viewPanel = viewModel.getViewPanel();
		// A model without a view panel gives false.
		return viewPanel != null && ViewPanels.selectedModelRowOf(viewPanel) == event.getFirstRow();
	}
}
