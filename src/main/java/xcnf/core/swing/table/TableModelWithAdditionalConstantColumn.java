package xcnf.core.swing.table;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows a table model with one more column after its columns, which holds the same value in
 * every row. Changes of the wrapped model are passed on.
 */
public class TableModelWithAdditionalConstantColumn extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final TableModel delegate;
	private final Object constant;

	public TableModelWithAdditionalConstantColumn(TableModel delegate, Object constant) {
		this.delegate = delegate;
		this.constant = constant;
		// Each event is fired again with this model as source. Row and column indexes stay valid,
		// since the delegate's columns keep their index here.
		delegate.addTableModelListener(event -> fireTableChanged(new TableModelEvent(this, event.getFirstRow(),
				event.getLastRow(), event.getColumn(), event.getType())));
	}

	/** The index of the constant column, the last one. */
	public int getConstantColumnIndex() {
		// This is computed on each call, so it follows changes in the delegate's column count.
		return delegate.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return delegate.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return delegate.getColumnCount() + 1;
	}

	@Override
	public String getColumnName(int column) {
		return column == getConstantColumnIndex() ? "" : delegate.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		if (column == getConstantColumnIndex()) {
			// Renderers and sorters choose by this class. A null constant gives Object.
			return constant == null ? Object.class : constant.getClass();
		}
		return delegate.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return column == getConstantColumnIndex() ? constant : delegate.getValueAt(row, column);
	}
}
