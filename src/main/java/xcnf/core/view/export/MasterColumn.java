/*
 * Supplies a computed column, named $M_ followed by a master column name, that shows the matching
 * master value for each row of a satellite model. makeCd must run first, because it stores the
 * satellite and column index that makeValue reads; without a satellite, makeValue returns null.
 */
package xcnf.core.view.export;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;

/**
 * Hängt eine Spalte aus dem Mastermodel in einem Satelittenmodell als
 * berechnete Spalte an.
 *
 */
public final class MasterColumn implements AdditionalColumn{
	private String columnName = "$M_";
	private AbstractColumnDesc myCd;
	private String myMasterColumn;
	private ViewSatellite mySat;
	private int myMasterColumnIndex;
	public MasterColumn() {
	}

	@Override
	public void parseParams(final String params) {
		myMasterColumn = params;
		// Appends to the current name, so each further call lengthens it.
		this.columnName += myMasterColumn;
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public AbstractColumnDesc makeCd(final ViewModel model) {
		// Built once. With a satellite it is a clone of the master column's description renamed to
		// this column; otherwise it is a plain string column labelled with the name.
		if (myCd == null) {
			mySat = model.getSatellite();
			if (mySat != null) {
				final ViewModel master = mySat.getMasterBaseModel();
				myMasterColumnIndex = master.findColumn(myMasterColumn);
				myCd = master.getColumnDesc(myMasterColumnIndex).makeClone();
				myCd.setColumnName(this.columnName);
			} else {
				myCd = new ColumnDescString(columnName);
				myCd.columnLabel = myCd.getColumnName();
				myCd.maskLabel = myCd.getColumnName();
			}
		}
		return myCd;
	}

	@Override
	public Object makeValue(final ViewModel viewModel, final int row) {
		if (mySat == null)
			return null;
		// Maps the satellite row to its master row before reading the value.
		final int masterRow = mySat.resolveBaseRowIndex(row);
		return mySat.getValueAt(masterRow, myMasterColumnIndex);
	}

}
