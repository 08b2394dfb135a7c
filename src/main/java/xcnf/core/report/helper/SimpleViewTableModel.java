/*
 * Maps each row position of this table onto a row of the underlying view model: every value,
 * renderer and color lookup first translates the position through the rows array, while columns
 * pass through unchanged. The rows array is fixed at construction, so rows the model gains later
 * are not shown. Iteration yields ViewRowModel wrappers that call back into this table with their
 * position.
 */
package xcnf.core.report.helper;

import java.awt.Color;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;

/**
 * {@link ViewTableModel} over all or some rows of a view model.
 */
public final class SimpleViewTableModel implements ViewTableModel {

	private final ViewModel model;
	/** the model rows shown, in order */
	private final int[] rows;

	public SimpleViewTableModel(ViewModel model) {
		this(model, null);
	}

	/**
	 * @param rows the model rows to show, or null for all rows
	 */
	public SimpleViewTableModel(ViewModel model, int[] rows) {
		this.model = model;
		// The given array is copied, so later changes by the caller don't reach this table; with
		// null, a model of 3 rows gives {0, 1, 2}.
		this.rows = rows != null ? rows.clone() : IntStream.range(0, model.getRowCount()).toArray();
	}

	/**
	 * The columns of the named view, without rows.
	 */
	public SimpleViewTableModel(ViewContext context, String viewName) {
		this(ViewModelGenerators.generateViewModel(context, viewName, true));
	}

	@Override
	public Iterator<ViewRowModel> iterator() {
		// Each wrapper keeps the table position, not the model row, so its lookups pass through
		// rows again.
		return IntStream.range(0, rows.length).mapToObj(row -> new ViewRowModel(this, row)).iterator();
	}

	@Override
	public int getRowCount() {
		return rows.length;
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return model.findColumn(columnName);
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnDesc(column).getColumnName();
	}

	@Override
	public String getColumnLabel(int column) {
		return model.getColumnDesc(column).getColumnLabel();
	}

	@Override
	public String getColumnMaskLabel(int column) {
		return model.getColumnDesc(column).getMaskLabel();
	}

	@Override
	public int getSwingAlign(int column) {
		return model.getAlignment(column);
	}

	@Override
	public int getRowIndex(String value, String columnName) {
		final int column = getColumnIndex(columnName);
		if (column < 0) {
			return -1;
		}
		// Cells are compared as text: a cell holding 42 matches "42", and a null cell matches only
		// a null value, because toString here keeps null instead of giving "null".
		for (int row = 0; row < rows.length; row++) {
			if (Objects.equals(value, Objects.toString(getValueAt(row, column), null))) {
				// The result is a table position, fit for getValueAt, not a model row.
				return row;
			}
		}
		return -1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// A row outside 0 to getRowCount() - 1 throws ArrayIndexOutOfBoundsException from rows.
		return model.getValueAt(rows[row], column);
	}

	@Override
	public Object getValueAt(int row, String columnName) {
		final int column = getColumnIndex(columnName);
		return row < 0 || column < 0 ? null : getValueAt(row, column);
	}

	/**
	 * The text of the column's renderer, else the formatted value; null is shown as empty text.
	 */
	@Override
	public String getRenderedValueAt(int row, int column) {
		final AbstractColumnDesc columnDesc = model.getColumnDesc(column);
		final Object value = getValueAt(row, column);
		final CellRenderer renderer = columnDesc.getRenderer();
		// The renderer reads the underlying model itself, so it gets the translated model row
		// rows[row].
		final String text = renderer != null
				? renderer.getText(model, value, rows[row], column)
				: columnDesc.formatValue(value);
		return Objects.toString(text, "");
	}

	@Override
	public Color getTableColor(int row, int column) {
		return model.getTableColor(rows[row], column);
	}

	@Override
	public Optional<Color> getForegroundColor(int row, int column) {
		return model.getForegroundColor(rows[row], column);
	}
}
