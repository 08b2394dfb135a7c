/*
 * Supplies an additional export column whose value is the same for every row, parsed from a
 * parameter string of the form name value or just value. The column description is built once and
 * reused.
 */
package xcnf.core.view.export;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.ViewModel;

/**
 * an additional column, which represents a constant value
 */
public final class ConstantColumn implements AdditionalColumn {

	private String columnName = "$ConstantColumn";
	private AbstractColumnDesc myCd;
	private Object myValue;

	@Override
	public void parseParams(final String params) {
		// For "$Region North" the name becomes $Region and the value North; without a space the
		// whole text is the value and the default name stays; null gives an empty value.
		if ( params != null ) {
			final int pos = params.indexOf(' ');
			if ( pos != -1 ) {
				columnName = params.substring(0,pos).trim();
				myValue = params.substring(pos+1);
			} else {
				myValue = params; } }
		else { myValue = ""; } }

	@Override
	public String getColumnName() { return columnName; }

	@Override
	public AbstractColumnDesc makeCd(final ViewModel viewModel) {
		if ( myCd == null ) {
			myCd = new ColumnDescString(columnName);
			myCd.columnLabel = myCd.getColumnName();
			myCd.maskLabel  = myCd.getColumnName(); }
		return myCd; }

	@Override
	public Object makeValue(final ViewModel viewModel, final int row) { return myValue; }

}
