/*
 * Exposes an array of column descriptors as an editable table in which each row is one descriptor
 * and each column index reads or writes one of its attributes, though only the first four indices
 * are reported as grid columns. The Type chosen at construction decides which present/position
 * pair of a descriptor the first two columns use, so one array can back column, export, sort and
 * filter grids. Writes through setValueAt keep positions dense: switching a row on or off
 * renumbers the other present rows, and for virtual rows also switches the dependent rows that
 * follow. init fills the derived labels, and save writes each descriptor back and clears the
 * modified flag.
 */
package xcnf.core.view.model.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.SimpleDbi;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescVirtual;
import xcnf.core.view.model.AbstractInMemoryViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Generic model using an array of {@link AbstractColumnDesc}.
 */
@Internal
public class GridColumnModel extends AbstractInMemoryViewModel
{

	private static final long	serialVersionUID	= 1L;

	/**
	 * Selects which of the four present/position pairs on each descriptor the first two grid
	 * columns read and write.
	 */
	public enum Type
	{
		COLUMN, EXPORT, SORT, FILTER;
	}

	/**
	 * These are enum ordinals, so reordering Type changes them and also the index passed to
	 * assignPosDependent.
	 */
	public static final int		COLUMN_TYPE			= Type.COLUMN.ordinal();
	public static final int		EXPORT_TYPE			= Type.EXPORT.ordinal();

	/**
	 * Column indices into each row; only 0 to 3 are reported by getColumnCount. SORT_DESC and
	 * SORT_CTRL have no name, class or value in the switches below.
	 */
	public static final int		COLUMN_PRESENT		= 0;
	public static final int		COLUMN_POSITION		= 1;
	public static final int		COLUMN_LABEL_N		= 2;
	public static final int		MASK_LABEL_N		= 3;

	public static final int		COLUMN_NAME			= 4;
	public static final int		COLUMN_LABEL		= 5;
	public static final int		MASK_LABEL			= 6;
	public static final int		MASK_PANE			= 7;
	public static final int		MASK_POSITION		= 8;
	public static final int		SELECT_PANE			= 9;
	public static final int		SELECT_POSITION		= 10;
	public static final int		EDITOR_TYPE			= 11;
	public static final int		EDITOR_PARAMS		= 12;
	public static final int		IS_VIRTUAL_COLUMN	= 13;
	public static final int		IS_DEPENDENT_COLUMN	= 14;
	public static final int		SLAVE				= 15;
	public static final int		SORT_DESC			= 16;
	public static final int		SORT_CTRL			= 17;

	/**
	 * Only the converted label column is the row key; getKeyIndizes returns copies so this shared
	 * array cannot be altered by callers.
	 */
	private static final int[]	STATIC_KEY_INDEX	= { COLUMN_LABEL_N };

	private final Type			type;
	protected final AbstractColumnDesc[] columnDescs;
	private final Dbi			dbi;
	/**
	 * Set by every setValueAt and cleared only after all descriptors have saved.
	 */
	private boolean				myMod;

	// all columns except hidden ones
	private final int nonHiddenColumnCount;


	/**
	 * The descriptor array is kept as passed, not copied, so edits land on the caller's
	 * descriptors. The non-hidden count is taken once, so later hidden-flag changes don't affect
	 * getLinkedBaseRowCount.
	 */
	public GridColumnModel(final ViewContext ctx, final AbstractColumnDesc[] cm, final Type type)
	{
		columnDescs = cm;
		nonHiddenColumnCount = (int) Arrays.stream(columnDescs).filter(columnDesc -> !columnDesc.isHidden()).count();
		this.type = type;
		dbi = new SimpleDbi(false);
		setViewContext(ctx);
	}

	@Override
	public Dbi getDbi() { return dbi; }

	@Override
	public final void setViewContext(ViewContext ctx)
	{
		super.setViewContext(ctx);
	}

	@Override
	@Deprecated
	public final void setDbi(Dbi dbi)
	{
		// The Dbi is fixed at construction, so replacing it is refused.
		throw new UnsupportedOperationException();
	}

	@Override
	public void init()
	{
		for (final AbstractColumnDesc columnDesc : columnDescs)
		{
			columnDesc.columnTableLabel = columnDesc.getColumnLabel();
			// The mask label falls back to the bare column name when it equals the name, is null
			// or empty, or starts with '<'; otherwise both are combined, e.g. mask "Customer" and
			// name "CUST_ID" give "Customer(CUST_ID)".
			if (columnDesc.getColumnName().equals(columnDesc.getMaskLabel()) || Strings.isNullOrEmpty(columnDesc.getMaskLabel())
					|| columnDesc.getMaskLabel().charAt(0) == '<')
			{
				columnDesc.columnMaskLabel = columnDesc.getColumnName();
			} else
			{
				columnDesc.columnMaskLabel = columnDesc.getMaskLabel() + "(" + columnDesc.getColumnName() + ")";
			}
		}
	}

	@Override
	public void save(final boolean commit) throws IOException
	{
		try
		{
			// The first SQLException stops the loop and is rethrown wrapped, so myMod stays set
			// and the model still reports unsaved changes.
			for (final AbstractColumnDesc element : columnDescs)
			{
				element.save(getViewContext());
			}
		} catch (final SQLException exc)
		{
			throw new IOException(exc);
		}
		myMod = false;
	}

	@Override
	public boolean isModified()
	{
		return myMod;
	}

	@Override
	public int getColumnCount()
	{
		// Only present, position, converted label and mask label are grid columns; higher indices
		// stay usable through getValueAt and setValue.
		return 4;
	}

	@Override
	public int getRowCount()
	{
		return columnDescs.length;
	}

	@Override
	public int getLinkedBaseRowCount() { return nonHiddenColumnCount; }

	public AbstractColumnDesc[] getColumnDescs()
	{
		return columnDescs;
	}

	@Override
	public int findColumn(final String name)
	{
		// Maps header names back to indices; null, unknown names and the names of COLUMN_LABEL,
		// MASK_LABEL, SELECT_*, EDITOR_* all give -1.
		return switch (name)
		{
			case "P" -> COLUMN_PRESENT;
			case "POS" -> COLUMN_POSITION;
			case "Attribut" -> COLUMN_LABEL_N;
			case "Att" -> MASK_LABEL_N;
			case "COLUMN" -> COLUMN_NAME;
			case "MASK_PANE" -> MASK_PANE;
			case "MASK_POSITION" -> MASK_POSITION;
			case "IS_VIRTUAL_COLUMN" -> IS_VIRTUAL_COLUMN;
			case "IS_DEPENDENT_COLUMN" -> IS_DEPENDENT_COLUMN;
			case "SLAVE" -> SLAVE;
			case null, default -> -1;
		};
	}

	@Override
	public String getColumnName(final int columnIndex)
	{
		String name;
		// Returns null for SORT_DESC, SORT_CTRL and any index outside 0 to 15.
		switch (columnIndex)
		{
			case COLUMN_PRESENT:
				name = "P";
				break;
			case COLUMN_POSITION:
				name = "POS";
				break;
			case COLUMN_LABEL_N:
				name = "Attribut";
				break;
			case MASK_LABEL_N:
				name = "Att";
				break;
			case COLUMN_NAME:
				name = "COLUMN";
				break;
			case COLUMN_LABEL:
				name = "COLUMN_LABEL";
				break;
			case MASK_LABEL:
				name = "MASK_LABEL";
				break;
			case MASK_PANE:
				name = "MASK_PANE";
				break;
			case MASK_POSITION:
				name = "MASK_POSITION";
				break;
			case SELECT_PANE:
				name = "SELECT_PANE";
				break;
			case SELECT_POSITION:
				name = "SELECT_POSITION";
				break;
			case EDITOR_TYPE:
				name = "EDITOR_TYPE";
				break;
			case EDITOR_PARAMS:
				name = "EDITOR_PARAMS";
				break;
			case IS_VIRTUAL_COLUMN:
				name = "IS_VIRTUAL_COLUMN";
				break;
			case IS_DEPENDENT_COLUMN:
				name = "IS_DEPENDENT_COLUMN";
				break;
			case SLAVE:
				name = "SLAVE";
				break;
			default:
				name = null;
				break;
		}
		return name;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex)
	{
		Class<?> columnClass;
		switch (columnIndex)
		{
			case COLUMN_PRESENT:
			case IS_VIRTUAL_COLUMN:
			case IS_DEPENDENT_COLUMN:
			case SLAVE:
				columnClass = Boolean.class;
				break;
			case COLUMN_POSITION:
			case MASK_POSITION:
			case SELECT_POSITION:
				columnClass = Integer.class;
				break;
			case COLUMN_LABEL_N:
			case MASK_LABEL_N:
			case COLUMN_NAME:
			case COLUMN_LABEL:
			case MASK_LABEL:
			case MASK_PANE:
			case SELECT_PANE:
			case EDITOR_TYPE:
			case EDITOR_PARAMS:
				columnClass = String.class;
				break;
			default:
				columnClass = null;
				break;
		}
		return columnClass;
	}

	/**
	 * Every Type constant is handled, so the switch expression needs no default.
	 */
	private boolean gerPresentFlagForType(int rowIndex)
	{
		return switch (type)
		{
			case COLUMN -> columnDescs[rowIndex].columnPresent;
			case EXPORT -> columnDescs[rowIndex].exportPresent;
			case SORT -> columnDescs[rowIndex].sortPresent;
			case FILTER -> columnDescs[rowIndex].filterPresent;
		};
	}

	private Integer getPositionForType(int rowIndex)
	{
		return switch (type)
		{
			case COLUMN -> columnDescs[rowIndex].columnPosition;
			case EXPORT -> columnDescs[rowIndex].exportPosition;
			case SORT -> columnDescs[rowIndex].sortPosition;
			case FILTER -> columnDescs[rowIndex].filterPosition;
		};
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object value;
		switch (columnIndex)
		{
			case COLUMN_PRESENT:
				value = gerPresentFlagForType(rowIndex);
				break;
			case COLUMN_POSITION:
				value = getPositionForType(rowIndex);
				break;
			case COLUMN_LABEL_N:
				value = getColumnLabel(rowIndex);
				break;
			case MASK_LABEL_N:
				value = columnDescs[rowIndex].columnMaskLabel;
				break;
			case COLUMN_NAME:
				value = columnDescs[rowIndex].getColumnName();
				break;
			case COLUMN_LABEL:
				value = columnDescs[rowIndex].getColumnLabel();
				break;
			case MASK_LABEL:
				value = columnDescs[rowIndex].getMaskLabel();
				break;
			case MASK_PANE:
				value = columnDescs[rowIndex].maskPane;
				break;
			case MASK_POSITION:
				value = columnDescs[rowIndex].maskPosition;
				break;
			case SELECT_PANE:
				value = columnDescs[rowIndex].selectPane;
				break;
			case SELECT_POSITION:
				value = columnDescs[rowIndex].selectPosition;
				break;
			case EDITOR_TYPE:
				value = columnDescs[rowIndex].editorFactoryType;
				break;
			case EDITOR_PARAMS:
				value = columnDescs[rowIndex].editorFactoryParams;
				break;
			case IS_VIRTUAL_COLUMN:
				value = columnDescs[rowIndex].virtual;
				break;
			case IS_DEPENDENT_COLUMN:
				value = columnDescs[rowIndex].dependent;
				break;
			case SLAVE:
				value = columnDescs[rowIndex].slave;
				break;
			default:
				value = null;
				break;
		}
		return value;
	}

	/**
	 * Converts the raw label once and caches it in columnCnfLabel; later changes to the raw label
	 * don't show until that field is reset to null.
	 */
	private String getColumnLabel(final int rowIndex)
	{
		final AbstractColumnDesc columnDesc = columnDescs[rowIndex];
		if (columnDesc.columnCnfLabel == null)
		{
			columnDesc.columnCnfLabel = Utilities.convertLabel(columnDesc.getColumnLabel(), false);
		}
		return columnDesc.columnCnfLabel;
	}

	public AbstractColumnDesc getColumnDescOfRow(final int rowIndex)
	{
		return columnDescs[rowIndex];
	}


	/**
	 * Runs after a virtual row is switched on: places the rows that depend on it after its
	 * position and shifts later present rows to make room. The dependents are switched off first
	 * so the shifting pass skips them, then switched back on at the end.
	 */
	public void setDependentOn(final int rowIndex)
	{
		final int virtualPos = (Integer) getValueAt(rowIndex, COLUMN_POSITION);
		int newPos = virtualPos;
		final int count = getRowCount();
		if (columnDescs[rowIndex] instanceof ColumnDescVirtual)
		{
			final var cdv = (ColumnDescVirtual) columnDescs[rowIndex];
			// For a ColumnDescVirtual the walk is bounded by its sequence count and the new end
			// position comes from assignPosDependent.
			newPos = adjustColumnPresentToFalse(rowIndex, count, newPos, cdv);
		} else
		{
			// Otherwise consecutive dependent rows are numbered upward from the virtual row's
			// position; e.g. position 2 with two dependents gives them 2 and 3, leaving newPos at
			// 4.
			for (int k = rowIndex + 1; k < count && columnDescs[k].dependent; k++)
			{
				setValue(Boolean.FALSE, k, COLUMN_PRESENT);
				setValue(newPos++, k, COLUMN_POSITION);
			}
		}
		// Present rows above virtualPos move by newPos - virtualPos - 1; with the numbers above,
		// by 1.
		adjustColumnPositions(count, virtualPos, newPos);
		if (!(columnDescs[rowIndex] instanceof ColumnDescVirtual))
		{
			// Stops at the first non-dependent row, the same run that was switched off above.
			for (int k = rowIndex + 1; k < count; k++)
			{
				final Boolean isDependentCol = (Boolean) getValueAt(k, IS_DEPENDENT_COLUMN);
				if (!isDependentCol)
				{
					break;
				}
				setValue(Boolean.TRUE, k, COLUMN_PRESENT);
			}
		} else
		{
			adjustColumnPresentToTrue(rowIndex, count, (ColumnDescVirtual) columnDescs[rowIndex]);
		}
	}

	/**
	 * Walks the rows after a virtual row: each further virtual row increments seq and the walk
	 * ends once seq reaches seqCount, or at the first row that is neither virtual nor dependent.
	 * Only dependent rows are switched on; virtual rows inside the sequence are passed over.
	 */
	private void adjustColumnPresentToTrue(final int rowIndex, final int rowCount, final ColumnDescVirtual cdv)
	{
		final int seqCount = cdv.getSeqCount();
		int seq = 0;
		for (int k = rowIndex + 1; k < rowCount; k++)
		{
			if (columnDescs[k].virtual)
			{
				seq++;
				if (seq >= seqCount)
				{
					break;
				}
			} else if (!columnDescs[k].dependent)
			{
				break;
			} else
			{
				setValue(Boolean.TRUE, k, COLUMN_PRESENT);
			}
		}
	}

	/**
	 * Same walk as adjustColumnPresentToTrue, but virtual rows inside the sequence are switched
	 * off as well. All writes go through setValue, so no renumbering runs here.
	 */
	private int adjustColumnPresentToFalse(final int rowIndex, final int rowCount, int newPos, final ColumnDescVirtual cdv)
	{
		final int seqCount = cdv.getSeqCount();
		int seq = 0;
		for (int k = rowIndex + 1; k < rowCount; k++)
		{
			if (columnDescs[k].virtual)
			{
				seq++;
				if (seq < seqCount)
				{
					setValue(Boolean.FALSE, k, COLUMN_PRESENT);
				} else
				{
					break;
				}
			} else if (columnDescs[k].dependent)
			{
				setValue(Boolean.FALSE, k, COLUMN_PRESENT);
			} else
			{
				break;
			}
		}
		newPos = cdv.assignPosDependent(columnDescs, type.ordinal(), rowIndex, newPos, false);
		return newPos;
	}

	/**
	 * Only present rows are shifted, so the dependents switched off beforehand keep the positions
	 * just given to them.
	 */
	private void adjustColumnPositions(final int rowCount, final int virtualPos, int newPos)
	{
		for (int i = 0; i < rowCount; i++)
		{
			final Boolean present = (Boolean) getValueAt(i, COLUMN_PRESENT);
			if (present)
			{
				int pos = (Integer) getValueAt(i, COLUMN_POSITION);
				if (pos > virtualPos)
				{
					pos += newPos - virtualPos - 1;
					setValue(pos, i, COLUMN_POSITION);
				}
			}
		}
	}

	/**
	 * Switches off the dependent rows after a ColumnDescVirtual within its sequence and returns
	 * one less than the number switched off, as del starts at -1; e.g. three rows give 2. Virtual
	 * rows in the sequence are skipped and not counted.
	 */
	private int assignDependentOffFor(final ColumnDescVirtual cdv, final int rowIndex)
	{
		final int seqCount = cdv.getSeqCount();
		final int count = getRowCount();
		int del = -1;
		int seq = 0;
		for (int k = rowIndex + 1; k < count; k++)
		{
			if (columnDescs[k].virtual)
			{
				seq++;
				if (seq < seqCount)
				{
					continue;
				}
				break;
			} else if (!columnDescs[k].dependent)
			{
				break;
			}
			setValue(Boolean.FALSE, k, COLUMN_PRESENT);
			del++;
		}
		return del;
	}

	/**
	 * Same count for a plain descriptor, covering the run of dependent rows directly after it.
	 */
	private int assignDependentOffFor(final int rowIndex)
	{
		final int count = getRowCount();
		int del = -1;
		for (int k = rowIndex + 1; k < count; k++)
		{
			final Boolean dependent = (Boolean) getValueAt(k, IS_DEPENDENT_COLUMN);
			if (!dependent)
			{
				break;
			}
			setValue(Boolean.FALSE, k, COLUMN_PRESENT);
			del++;
		}
		return del;
	}

	/**
	 * Runs after a virtual row is switched off and deleteAt has already moved later rows down by
	 * one: switches off its dependent rows and moves present rows still above its old position
	 * down by the returned count.
	 */
	public void setDependentOff(final int rowIndex)
	{
		final int pos = (Integer) getValueAt(rowIndex, COLUMN_POSITION);
		final int del = (columnDescs[rowIndex] instanceof ColumnDescVirtual)
				? assignDependentOffFor((ColumnDescVirtual) columnDescs[rowIndex], rowIndex) : assignDependentOffFor(rowIndex);
		final int count = getRowCount();
		for (int i = 0; i < count; i++)
		{
			if (Boolean.TRUE.equals(getValueAt(i, COLUMN_PRESENT)))
			{
				final int oldPos = (Integer) getValueAt(i, COLUMN_POSITION);
				if (oldPos > pos)
				{
					setValue(oldPos - del, i, COLUMN_POSITION);
				}
			}
		}
	}

	/**
	 * Gives the row the next position among rows whose filterIndex value equals filterValue,
	 * namely the count of matching non-virtual rows other than itself; e.g. with present rows at 0
	 * and 1 plus one present virtual row, a newly present row gets 2.
	 */
	public void insertAt(final int rowIndex, final int filterIndex, Object filterValue, final int posIndex)
	{
		int newPos = 0;
		final int count = getRowCount();
		for (int i = 0; i < count; i++)
		{
			if (Objects.equals(getValueAt(i, filterIndex), filterValue))
			{
				final Boolean isVirtualCol = (Boolean) getValueAt(i, IS_VIRTUAL_COLUMN);
				if (!isVirtualCol)
				{
					if (rowIndex != i)
					{
						newPos++;
					}
				}
			}
		}
		setValue(newPos, rowIndex, posIndex);
	}

	/**
	 * Closes the gap at the row's position: matching rows above it move down one, e.g. positions 0
	 * to 3 with the row at 1 removed leave the others at 0, 1, 2. The row's own position is left
	 * unchanged.
	 */
	public void deleteAt(final int rowIndex, final int filterIndex, final Object filterValue, final int posIndex)
	{
		final int deletedPos = (Integer) getValueAt(rowIndex, posIndex);
		final int count = getRowCount();
		for (int i = 0; i < count; i++)
		{
			if (Objects.equals(getValueAt(i, filterIndex), filterValue))
			{
				final int oldPos = (Integer) getValueAt(i, posIndex);
				if (oldPos > deletedPos)
				{
					setValue(oldPos - 1, i, posIndex);
				}
			}
		}
	}

	/**
	 * Returns early when the flag doesn't change, so no renumbering happens. value must be a
	 * Boolean; anything else fails in the cast.
	 */
	private void setColumnPresent(final Object value, final int rowIndex)
	{
		boolean newVal = (Boolean) value;
		boolean oldVal = ViewModels.getValueAt(this, rowIndex, COLUMN_PRESENT, Boolean.class);
		if (newVal == oldVal)
		{
			return;
		}

		setValue(value, rowIndex, COLUMN_PRESENT);
		if (newVal)
		{
			insertAt(rowIndex, COLUMN_PRESENT, Boolean.TRUE, COLUMN_POSITION);
		} else
		{
			deleteAt(rowIndex, COLUMN_PRESENT, Boolean.TRUE, COLUMN_POSITION);
		}

		// For virtual rows the dependent rows follow the same switch.
		if (columnDescs[rowIndex].virtual)
		{
			if (newVal)
			{
				setDependentOn(rowIndex);
			} else
			{
				setDependentOff(rowIndex);
			}
		}
	}

	@Override
	public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
	{
		if (columnIndex == COLUMN_PRESENT)
		{
			setColumnPresent(value, rowIndex);
		} else
		{
			setValue(value, rowIndex, columnIndex);
		}
		// Only the edited cell is announced, although a present change can also rewrite positions
		// of other rows.
		myMod = true;
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	private void setPresentForType(int rowIndex, boolean value)
	{
		switch (type)
		{
			case COLUMN:
				columnDescs[rowIndex].setColumnPresent(value);
				break;
			case EXPORT:
				columnDescs[rowIndex].setExportPresent(value);
				break;
			case SORT:
				columnDescs[rowIndex].setSortPresent(value);
				break;
			case FILTER:
				columnDescs[rowIndex].setFilterPresent(value);
				break;
		}
	}

	private void setPositionForType(int rowIndex, int pos)
	{
		switch (type)
		{
			case COLUMN:
				columnDescs[rowIndex].setColumnPosition(pos);
				break;
			case EXPORT:
				columnDescs[rowIndex].setExportPosition(pos);
				break;
			case SORT:
				columnDescs[rowIndex].setSortPosition(pos);
				break;
			case FILTER:
				columnDescs[rowIndex].setFilterPosition(pos);
				break;
		}
	}

	/**
	 * When the pane changes, the row leaves the old pane's numbering through deleteAt and takes
	 * the next position in the new pane through insertAt; a null pane sets position -1 instead.
	 */
	private void setValueForMaskPane(int rowIndex, final String newPane)
	{
		final String oldPane = (String) getValueAt(rowIndex, MASK_PANE);
		if (!Objects.equals(newPane, oldPane))
		{
			columnDescs[rowIndex].setMaskPane(newPane);
			if (oldPane != null)
			{
				deleteAt(rowIndex, MASK_PANE, oldPane, MASK_POSITION);
			}
			if (newPane != null)
			{
				insertAt(rowIndex, MASK_PANE, newPane, MASK_POSITION);
			} else
			{
				columnDescs[rowIndex].setMaskPosition(-1);
			}
		}
	}

	@Override
	public void setValue(Object value, int rowIndex, int columnIndex)
	{
		// Raw write without renumbering of other present rows, modified flag or events; indices
		// not listed, such as labels and editor data, are ignored.
		switch (columnIndex)
		{
			case COLUMN_PRESENT:
				setPresentForType(rowIndex, (Boolean) value);
				break;
			case COLUMN_POSITION:
				setPositionForType(rowIndex, (Integer) value);
				break;
			case MASK_PANE:
				setValueForMaskPane(rowIndex, (String) value);
				break;
			case MASK_POSITION:
				columnDescs[rowIndex].setMaskPosition((Integer) value);
				break;
			case SELECT_PANE:
				columnDescs[rowIndex].setSelectPane((String) value);
				break;
			case SELECT_POSITION:
				columnDescs[rowIndex].setSelectPosition((Integer) value);
				break;
		}
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex)
	{
		// Only the present flag and position can be edited in the grid.
		boolean editable;
		switch (columnIndex)
		{
			case COLUMN_PRESENT:
			case COLUMN_POSITION:
				editable = true;
				break;
			case COLUMN_LABEL_N:
			case MASK_LABEL_N:
				editable = false;
				break;
			default:
				editable = false;
				break;
		}
		return editable;
	}

	@Override
	public int[] getKeyIndizes() { return STATIC_KEY_INDEX.clone(); }

	@Override
	public boolean canSort() { return true; }

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("type", type)
				.add("columnDescs", columnDescs)
				.toString();
	}
}
