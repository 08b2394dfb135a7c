/*
 * Supplies a string column, named $SRC_ followed by a source column name, whose cells hold the
 * source cells formatted by the source column's description.
 */
package xcnf.core.view.export;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.ViewModel;

/**
 * Erzeugt strings für jede Zelle, mit denen sich die Zuordnung ergibt. Aus dem
 * Feld ADM1 wird die Spalte $SRC_ADM1 erzeugt.
 *
 */
public final class ToStringColumn implements AdditionalColumn{
	private String columnName = "$SRC_";
	private AbstractColumnDesc myCd;
	private String mySrcColumn;
	private int mySrcIndex;
	private AbstractColumnDesc mySrcCd;
	public ToStringColumn() {
	}

	@Override
	public void parseParams(final String params) {
		mySrcColumn = params;
		this.columnName += mySrcColumn;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public AbstractColumnDesc makeCd(final ViewModel model) {
		// Built on the first call and reused afterwards.
		if (myCd == null) {
				myCd = new ColumnDescString(columnName);
				myCd.columnLabel = myCd.getColumnName();
				myCd.maskLabel = myCd.getColumnName();
		}
		return myCd;
	}

	@Override
	public Object makeValue(final ViewModel viewModel, final int row) {
		// The source index and description are looked up once, on the model of the first call, and
		// reused for every later row and model.
		if (mySrcCd == null) {
			mySrcIndex = viewModel.findColumn(mySrcColumn);
			mySrcCd = viewModel.getColumnDesc(mySrcIndex);
		}
		final Object value = viewModel.getValueAt(row, mySrcIndex);
		return mySrcCd.formatValue(value);
	}

}
