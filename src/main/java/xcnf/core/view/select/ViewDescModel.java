/*
 * Exposes three search options of a view as the editable columns of an in-memory table with one
 * row: case-sensitive search, select interval and maximum record count. Interval and maximum are
 * read from and written to the ViewDesc, while the case flag lives only in this model. Database
 * access and view context pass through to the view model of the dialog panel's view panel. Each
 * edit that changes a value sets the modified flag, has the dialog panel refill its options and
 * fires a table change. saveLastValues takes a snapshot of the row, and restore replays it through
 * setValueAt.
 */
package xcnf.core.view.select;

import java.util.Objects;
import java.util.function.Consumer;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.AbstractInMemoryViewModel;

final class ViewDescModel extends AbstractInMemoryViewModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Column indexes, in the same order that init fills myCds.
	 */
	public static final int CASE_DIFF = 0;
	public static final int SELECT_INTERVAL = 1;
	public static final int SELECT_MAX = 2;
	private static final Integer DEFAULT_DATA_PRECISION = Integer.valueOf(8);
	private static final String CASE_DIFF_LABEL = "Groß-/Kleinschr. unterscheiden";
	private static final String SELECT_INTERVAL_LABEL = "Bestätigung nach";
	private static final String SELECT_MAX_LABEL = "max. Anzahl Datensätze";
	private final ViewDesc myViewDesc;
	private final SimpleSelectDialogPanel mySdp;
	/**
	 * Empty until init runs, so getColumnCount is 0 before then.
	 */
	private AbstractColumnDesc[] myCds = new AbstractColumnDesc[0];
	private boolean editing;
	private boolean modified;
	private boolean caseSenistiveSearch;
	/**
	 * Starts all null, so a restore before any saveLastValues sets the case flag to false, the
	 * interval to 0 and the maximum to -1.
	 */
	private SavedValues savedValues = new SavedValues(null, null, null);

	public ViewDescModel(final ViewDesc viewDesc, final SimpleSelectDialogPanel sdp) {
		this.myViewDesc = viewDesc;
		this.mySdp = sdp;
	}

	@Override
	public Dbi getDbi() {
		return mySdp.getViewPanel().getViewModel().getDbi();
	}

	@Override
	public void setDbi(final Dbi dbi) {
		mySdp.getViewPanel().getViewModel().setDbi(dbi);
	}

	@Override
	public void init() {
		// ColumnDescBoolean
		AbstractColumnDesc caseDiffColumnDesc = new ColumnDescBoolean("$CASE_DIFF");
		caseDiffColumnDesc.columnLabel = CASE_DIFF_LABEL;
		caseDiffColumnDesc.maskLabel = CASE_DIFF_LABEL;
		// Value 2 is the one isCellEditable accepts as editable.
		caseDiffColumnDesc.editable = 2;
		caseDiffColumnDesc.viewName = myViewDesc.getViewName();
		// ColumnDescInteger
		AbstractColumnDesc selectIntervalColumnDesc = new ColumnDescInteger("$SELECT_INTERVAL");
		selectIntervalColumnDesc.columnLabel = SELECT_INTERVAL_LABEL;
		selectIntervalColumnDesc.maskLabel = SELECT_INTERVAL_LABEL;
		// Both integer columns use a data precision of 8.
		selectIntervalColumnDesc.setDataPrecision(DEFAULT_DATA_PRECISION);
		selectIntervalColumnDesc.editable = 2;
		selectIntervalColumnDesc.viewName = myViewDesc.getViewName();
		// ColumnDescInteger
		AbstractColumnDesc selectMaxColumnDesc = new ColumnDescInteger("$SELECT_MAX");
		selectMaxColumnDesc.columnLabel = SELECT_MAX_LABEL;
		selectMaxColumnDesc.maskLabel = SELECT_MAX_LABEL;
		selectMaxColumnDesc.setDataPrecision(DEFAULT_DATA_PRECISION);
		selectMaxColumnDesc.editable = 2;
		selectMaxColumnDesc.viewName = myViewDesc.getViewName();
		// all
		myCds = new AbstractColumnDesc[] { caseDiffColumnDesc, selectIntervalColumnDesc, selectMaxColumnDesc };
	}

	@Override
	public EditDesc getEditDesc(final int columnIndex) {
		return myCds[columnIndex];
	}

	@Override
	public AbstractColumnDesc getColumnDesc(final int columnIndex) {
		return myCds[columnIndex];
	}

	@Override
	public AbstractColumnDesc[] getAllColumnDescs() {
		return myCds.clone();
	}

	@Override
	public void setEditing(final boolean editing, final boolean fire) {
		this.editing = editing;
		if (fire) {
			fireTableDataChanged();
		}
	}

	@Override
	public boolean isModified(final int row, final int column) {
		// Row and column are ignored: the whole row counts as modified while editing is on.
		return modified || editing;
	}

	@Override
	public boolean isModified() {
		return modified || editing;
	}

	@Override
	public boolean isEditing() {
		return editing;
	}

	//
	//  TableModel
	//
	@Override
	public int getColumnCount() {
		return myCds.length;
	}

	@Override
	public int getRowCount() {
		// There is only one row, and getValueAt ignores the row index.
		return 1;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return myCds[columnIndex].getColumnName();
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		return myCds[columnIndex].getClass();
	}

	@Override
	public Comparable<?> getValueAt(final int rowIndex, final int columnIndex) {
		return switch (columnIndex) {
			case 0 -> Boolean.valueOf(caseSenistiveSearch);
			// An interval of 0 and a maximum of -1 are shown as empty (null) cells, and setValueAt
			// maps null back to those same numbers.
			case 1 -> (myViewDesc.getSelectInterval() == 0) ? null : Integer.valueOf(myViewDesc.getSelectInterval());
			case 2 -> (myViewDesc.getSelectMax() == -1) ? null : Integer.valueOf(myViewDesc.getSelectMax());
			default -> null;
		};
	}

	@Override
	public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
		final Object oldValue = getValueAt(rowIndex, columnIndex);
		// An equal value leaves the model untouched and fires nothing. Setting Integer 0 while the
		// interval is 0 still counts as a change, because the old value reads as null.
		if (Objects.equals(oldValue, value)) {
			return;
		}
		switch (columnIndex) {
			case 0:
				// Null counts as false.
				caseSenistiveSearch = ((value != null) && ((Boolean) value).booleanValue());
				modified = true;
				break;
			case 1:
				myViewDesc.setSelectInterval((value == null) ? 0 : ((Integer) value).intValue());
				modified = true;
				break;
			case 2:
				myViewDesc.setSelectMax((value == null) ? -1 : ((Integer) value).intValue());
				modified = true;
				break;
		}
		// Runs for any value that differs from the old one, even for a column index the switch
		// does not handle.
		mySdp.fillOptions();
		fireTableDataChanged();
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		// Only row 0 can be edited, and then only columns whose descriptor has editable set to 2.
		if (rowIndex != 0) {
			return false;
		}
		return myCds[columnIndex].editable == 2;
	}

	@Override
	public void resetModified() {
		modified = false;
	}

	@Override
	public void confirm(final Consumer<Void> onConfirmBeforeFireConsumer) {
		// The consumer runs before modified is cleared, so if the consumer throws, the model stays
		// modified.
		onConfirmBeforeFireConsumer.accept(null);
		modified = false;
	}

	@Override
	public ViewContext getViewContext() {
		return mySdp.getViewPanel().getViewModel().getViewContext();
	}

	@Override
	public void setViewContext(final ViewContext ctx) {
		mySdp.getViewPanel().getViewModel().setViewContext(ctx);
	}

	public void saveLastValues() {
		// The values are stored as displayed, so null stands for an interval of 0 or a maximum of
		// -1.
		savedValues = new SavedValues(getValueAt(0, 0), getValueAt(0, 1), getValueAt(0, 2));
	}

	public void restore() {
		// Each value goes through setValueAt, so every restored value that differs sets modified,
		// refills the options and fires a change.
		setValueAt(savedValues.caseDiff, 0, 0);
		setValueAt(savedValues.selectInterval, 0, 1);
		setValueAt(savedValues.selectMax, 0, 2);
	}

	private record SavedValues(Object caseDiff, Object selectInterval, Object selectMax) {
	}
}
