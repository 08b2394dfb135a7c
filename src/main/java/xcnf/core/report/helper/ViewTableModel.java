package xcnf.core.report.helper;

import java.awt.Color;
import java.util.Optional;

/**
 * Read-only table of view rows for reports; iterating gives one {@link ViewRowModel} per row.
 */
public interface ViewTableModel extends Iterable<ViewRowModel> {

	/**
	 * Every method here that takes a row counts from 0 to getRowCount()-1 in this table's order.
	 */
	int getRowCount();

	int getColumnCount();

	/**
	 * @return the index of the column with the given name, or -1
	 */
	int getColumnIndex(String columnName);

	String getColumnName(int column);

	String getColumnLabel(int column);

	String getColumnMaskLabel(int column);

	/**
	 * @return the Swing alignment of the column
	 */
	int getSwingAlign(int column);

	/**
	 * @return the first row whose column holds the given value (compared as text), or -1
	 */
	int getRowIndex(String value, String columnName);

	Object getValueAt(int row, int column);

	/**
	 * @return the value, or null for a row of -1 or an unknown column
	 */
	Object getValueAt(int row, String columnName);

	/**
	 * @return the value as the column's renderer shows it
	 */
	String getRenderedValueAt(int row, int column);

	Color getTableColor(int row, int column);

	Optional<Color> getForegroundColor(int row, int column);
}
