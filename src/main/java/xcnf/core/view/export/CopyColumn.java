/*
 * Supplies an additional export column that repeats another column's values under the name $C_
 * followed by that column's name. parseParams must run before makeCd, and makeCd before makeValue,
 * because makeCd resolves the source index that makeValue reads.
 */
package xcnf.core.view.export;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * an additional column, which copies values from an other column
 */
public final class CopyColumn implements AdditionalColumn {

	private String   columnName = "$C_";
	private AbstractColumnDesc columnDesc;
	private String   copyColumnName;
	private int      columnIndex;

	@Override
	public void parseParams(final String params) {
		copyColumnName = params;
		// For params AMOUNT the name becomes $C_AMOUNT.
		columnName += copyColumnName; }

	@Override
	public String getColumnName() { return columnName; }

	@Override
	public AbstractColumnDesc makeCd(final ViewModel model) {
		// The clone and index are resolved against the first model passed and reused for later
		// calls.
		if ( columnDesc == null ) {
			columnIndex  = model.findColumn(copyColumnName);
			columnDesc = model.getColumnDesc(columnIndex).makeClone();
			columnDesc.setColumnName(columnName); }
		return columnDesc; }

	@Override
	public Object makeValue(final ViewModel model, final int row) { return model.getValueAt(row, columnIndex); }

}
