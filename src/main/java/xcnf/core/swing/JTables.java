package xcnf.core.swing;

import java.util.stream.IntStream;

import javax.swing.JTable;

/**
 * Selection helpers for tables that translate between the model indices and the view indices of a
 * sorted or filtered table. A selecting method returns whether the row exists in the view.
 */
public final class JTables {

	private JTables() {
	}

	/** The model index of the selected (lead) row, or -1 without selection. */
	public static int selectedModelRowOf(JTable table) {
		int viewRow = table.getSelectedRow();
		// -1 is passed on as it is, since a row sorter rejects an index out of range.
		return viewRow < 0 ? -1 : table.convertRowIndexToModel(viewRow);
	}

	/** The model indices of all selected rows, in view order. */
	public static int[] selectedModelRowsOf(JTable table) {
		// The order follows the view; e.g. under a descending sort the model indices may fall.
		return IntStream.of(table.getSelectedRows()).map(table::convertRowIndexToModel).toArray();
	}

	/** The model index of the selected column, or -1 without selection. */
	public static int selectedModelColumnOf(JTable table) {
		int viewColumn = table.getSelectedColumn();
		return viewColumn < 0 ? -1 : table.convertColumnIndexToModel(viewColumn);
	}

	/** The model index of each view column, in view order. */
	public static int[] mapColumnsToModelColumnsOf(JTable table) {
		return IntStream.range(0, table.getColumnCount()).map(table::convertColumnIndexToModel).toArray();
	}

	/** The view indices of the given model rows, leaving out the rows that the view does not show. */
	public static int[] toExistingViewRowsOf(JTable table, int[] modelRows) {
		// The model range is checked first, as a row sorter rejects indices outside it; a row
		// filtered out converts to -1 and is dropped.
		return IntStream.of(modelRows).filter(row -> row >= 0 && row < table.getModel().getRowCount())
				.map(table::convertRowIndexToView).filter(row -> row >= 0).toArray();
	}

	public static boolean selectModelRowOf(JTable table, int modelRow) {
		return selectModelRowOf(table, modelRow, false);
	}

	/**
	 * Selects only the given model row; with <code>rect2Display</code> the table scrolls to it.
	 */
	public static boolean selectModelRowOf(JTable table, int modelRow, boolean rect2Display) {
		if (modelRow < 0 || modelRow >= table.getModel().getRowCount()) {
			return false;
		}
		// A row filtered out converts to -1, which selectViewRowOf rejects with false.
		return selectViewRowOf(table, table.convertRowIndexToView(modelRow), rect2Display);
	}

	/** Selects exactly the given model rows that the view shows. */
	public static void selectModelRowsOf(JTable table, int... modelRows) {
		// Cleared first, so rows not given or not shown end up unselected.
		table.clearSelection();
		addModelRowSelectionOn(table, modelRows);
	}

	public static boolean selectViewRowOf(JTable table, int viewRow) {
		return selectViewRowOf(table, viewRow, false);
	}

	public static boolean selectViewRowOf(JTable table, int viewRow, boolean rect2Display) {
		if (viewRow < 0 || viewRow >= table.getRowCount()) {
			return false;
		}
		// A one-row interval replaces the whole row selection.
		table.setRowSelectionInterval(viewRow, viewRow);
		if (rect2Display) {
			// Column 0 of the row is enough to scroll the row vertically into view.
			table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
		}
		return true;
	}

	/** Selects the cell at the given view row and view column and scrolls to it. */
	public static boolean selectViewRowOf(JTable table, int viewRow, int viewColumn) {
		if (viewRow < 0 || viewRow >= table.getRowCount()) {
			return false;
		}
		// Neither toggling nor extending: only this cell is selected; the table scrolls to it if
		// it autoscrolls.
		table.changeSelection(viewRow, viewColumn, false, false);
		return true;
	}

	public static boolean selectFirstRowOf(JTable table) {
		return selectViewRowOf(table, 0, true);
	}

	public static boolean selectLastRowOf(JTable table) {
		// On an empty table this is -1, so the call returns false.
		return selectViewRowOf(table, table.getRowCount() - 1, true);
	}

	/** Selects the first column, as far as the table has one. */
	public static boolean selectFirstColumnOf(JTable table) {
		// setColumnSelectionInterval would throw on a table without columns.
		if (table.getColumnCount() == 0) {
			return false;
		}
		table.setColumnSelectionInterval(0, 0);
		return true;
	}

	/** Adds the view row to the selection. */
	public static boolean addViewRowSelectionOn(JTable table, int viewRow) {
		if (viewRow < 0 || viewRow >= table.getRowCount()) {
			return false;
		}
		table.addRowSelectionInterval(viewRow, viewRow);
		return true;
	}

	/** Adds the given model rows that the view shows to the selection. */
	public static void addModelRowSelectionOn(JTable table, int... modelRows) {
		for (int viewRow : toExistingViewRowsOf(table, modelRows)) {
			addViewRowSelectionOn(table, viewRow);
		}
	}
}
