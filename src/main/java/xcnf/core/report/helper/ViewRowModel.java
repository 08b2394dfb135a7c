/*
 * Holds one row position of a ViewTableModel and forwards every getter to that table with it, so
 * each call reads the table anew.
 */
package xcnf.core.report.helper;

import java.awt.Color;
import java.util.Optional;

/**
 * One row of a {@link ViewTableModel}.
 */
public final class ViewRowModel {

	private final ViewTableModel model;
	/**
	 * A position in the table, not a row of any model beneath it.
	 */
	private final int row;

	public ViewRowModel(ViewTableModel model, int row) {
		this.model = model;
		this.row = row;
	}

	public ViewTableModel getFullModel() {
		return model;
	}

	public Object getValueAt(int column) {
		return model.getValueAt(row, column);
	}

	public Object getValueAt(String columnName) {
		return model.getValueAt(row, columnName);
	}

	public String getRenderedValueAt(int column) {
		return model.getRenderedValueAt(row, column);
	}

	public Color getTableColor(int column) {
		return model.getTableColor(row, column);
	}

	public Optional<Color> getForegroundColor(int column) {
		return model.getForegroundColor(row, column);
	}
}
