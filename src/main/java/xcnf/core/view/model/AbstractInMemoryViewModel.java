/*
 * A Swing table model that holds its own data and serves as its own base model, so base-row
 * requests, the linked base row count and the raw model all resolve back to this instance. The
 * view description starts empty and gets its column descriptions lazily from the current column
 * names and classes. Context, panel and case-sensitivity are plain fields set from outside.
 * Raw-model access works on a fresh value snapshot taken at each call, and select queries are
 * refused.
 */
package xcnf.core.view.model;

import java.util.Objects;
import java.util.stream.IntStream;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.internal.DefaultRawModel;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.table.ViewTableModelEvent;

/**
 * In memory view model that serves as its own base model.
 */
@Deprecated(forRemoval=false)
public abstract class AbstractInMemoryViewModel extends AbstractViewTableModel implements ViewModel.ViewModelAdapter, Cloneable {

	private static final long serialVersionUID = 1L;

	private ViewPanel myParent;

	private ViewContext context;
	
	private boolean caseSensitive;
	
	private final ViewDesc viewDesc;
	
	public AbstractInMemoryViewModel() {
		// Built with no column descriptions; getAllColumnDescs fills them in on first use.
		this.viewDesc = ViewDesc.builder().build();
	}
	
	public void init() {
	}
	
	@Override
	public void setViewContext(ViewContext ctx) {
		// A null context is rejected with a NullPointerException, so getViewContext returns null
		// only before the first call.
		this.context = Objects.requireNonNull(ctx);
	}
	
	@Override
	public ViewContext getViewContext() {
		return context;
	}
	
	@Override
	public final boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	@Override
	public final void setCaseSensitive(boolean valueChecked) {
		caseSensitive = valueChecked;
	}
	
	@Override
	public ViewDesc getViewDesc() {
		return viewDesc;
	}

	/**
	 * Column descriptions made on first use from the column names and classes, each column present
	 * at its own position, as tables and filter panels over this model need them.
	 */
	@Override
	public AbstractColumnDesc[] getAllColumnDescs() {
		// Descriptions are rebuilt only when their count differs from the column count, e.g. 0
		// descriptions against 3 columns builds 3; renaming a column or changing its class without
		// changing the count keeps the old descriptions.
		if (viewDesc.getColumnDescs().length != getColumnCount()) {
			viewDesc.setColumnDescs(IntStream.range(0, getColumnCount()).mapToObj(column -> {
				// Boolean columns get a boolean description, Integer columns an integer one, and
				// every other class, such as Long or Date, falls back to a string description.
				AbstractColumnDesc columnDesc = Boolean.class.equals(getColumnClass(column)) ? new ColumnDescBoolean(getColumnName(column))
						: Integer.class.equals(getColumnClass(column)) ? new ColumnDescInteger(getColumnName(column)) : new ColumnDescString(getColumnName(column));
				columnDesc.columnLabel = columnDesc.getColumnName();
				columnDesc.columnIndex = column;
				columnDesc.columnPresent = true;
				columnDesc.columnPosition = column;
				// no stored width: the table keeps its default column width
				columnDesc.columnWidth = -1;
				return columnDesc;
			}).toArray(AbstractColumnDesc[]::new));
		}
		return viewDesc.getColumnDescs();
	}

	@Override
	public AbstractColumnDesc getColumnDesc(int columnIndex) {
		return getAllColumnDescs()[columnIndex];
	}

	@Override
	public EditDesc getEditDesc(int columnIndex) {
		// The column description itself is handed out as the edit description.
		return getColumnDesc(columnIndex);
	}

	@Override
	public int insertRow(int baseRow) {
		// The requested base row is ignored; the position comes from insertRow().
		return insertRow();
	}
	
	@Override
	public boolean isExpanded() {
		return true;
	}
	
	@Override
	public void setValue(Object value, int row, int column) {
		setVal(value, row, column);
	}
	
	@Override
	public void silentSetValue(Object value, int row, int column) {
		// Routed through the same setVal as setValue, so a silent set behaves no differently from
		// a normal one here.
		setVal(value, row, column);
	}

	@Override
	public ViewModel makeClone() {
		try {
			// Goes through AbstractViewTableModel.clone, which gives the copy its own column cache
			// and listener list.
			return (ViewModel) clone();
		} catch (CloneNotSupportedException shouldNeverHappen) {
			throw new IllegalStateException("This should never happen since we are cloneable.", shouldNeverHappen);
		}
	}
	
	@Override
	public ViewModel getBaseModel() {
		return this;
	}
	
	@Override
	public void setViewPanel(ViewPanel parent) {
		myParent = parent;
	}

	@Override
	public ViewPanel getViewPanel() {
		return myParent;
	}
	
	@Override
	public RawModel getRawModel() {
		// Each call builds a new snapshot, so later edits to this model are not seen by an earlier
		// raw model, and writes to getInternalData do not reach this model.
		return new DefaultRawModel() {
			
			Object[][] data;
			
			{
				// Snapshot of the current values of this model
				int rows = AbstractInMemoryViewModel.this.getRowCount();
				int columns = AbstractInMemoryViewModel.this.getColumnCount();
				data = new Object[rows][columns];
				for (int i = 0; i < rows; i++)
					for (int k = 0; k < columns; k++)
						data[i][k] = AbstractInMemoryViewModel.this.getValueAt(i, k);
			}
			
			@Override
			public Object getValue(int row, int column) {
				return data[row][column];
			}
			
			@Override
			public Object getValue(int row, String columnName) {
				return getValue(row, AbstractInMemoryViewModel.this.findColumn(columnName));
			}

			@Override
			public int getRowCount() {
				return data.length;
			}
			
			@Override
			public int getStoredRowCount() {
				// Reported as 0, so no row counts as stored.
				return 0;
			}
			
			@Override
			public boolean[][] getModified() {
				// A new all-false array each call, so no cell ever reads as modified; its width
				// comes from the first row, and 0 rows give a 0x0 array.
				return new boolean[data.length][data.length == 0 ? 0 : data[0].length];
			}
			
			@Override
			public Object[][] getInternalData() {
				return data;
			}
			
			@Override
			public ViewModel getViewModel() {
				return AbstractInMemoryViewModel.this;
			}
			
		};
	}

	/**
	 * Not supported by in memory view models.
	 * 
	 * @throws UnsupportedOperationException always
	 */
	@Override
	@Deprecated(forRemoval=false)
	public ViewQuery getSelectQuery(boolean forced) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void fireEvent() {
		// Notifies listeners that the whole table changed.
		fireTableChanged(new ViewTableModelEvent(this));
	}
	
	@Override
	public int getLinkedBaseRowCount() {
		return getBaseModel().getRowCount();
	}
	
	@Override
	public boolean hasRowAccess(int rowToCheck) {
		// Every row is accessible.
		return true;
	}
	
}
