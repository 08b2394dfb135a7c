/*
 * An extra export column that, for each row, reads a date from the column named by parseParams and
 * outputs its day of month followed by a dot. Rows with no date get null. parseParams must run
 * before makeValue, because the column is looked up by that name on every call.
 */
package xcnf.core.view.export;

import com.google.common.base.Suppliers;

import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

import xcnf.core.util.Dates;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Additional column that extracts the day only from a date value
 */
public final class DayColumn implements AdditionalColumn {
	private static final String COLUMN_NAME = "$DayColumn";
	/**
	 * Memoized, so every makeCd call returns the same string descriptor, labelled with the column
	 * name.
	 */
	private final Supplier<AbstractColumnDesc> columnDescSupplier = Suppliers.memoize(()->
	{
		AbstractColumnDesc cd = new ColumnDescString(COLUMN_NAME);
		cd.columnLabel = cd.getColumnName();
		cd.maskLabel = cd.getColumnName();
		cd.parseParams();
		return cd;
	}
	);
	private String myDateColumn;

	@Override
	public void parseParams(String params) {
		myDateColumn = params;
	}

	@Override
	public String getColumnName() {
		return COLUMN_NAME;
	}
	@Override
	public AbstractColumnDesc makeCd(ViewModel model) {
		return columnDescSupplier.get();
	}

	@Override
	public Object makeValue(ViewModel model, int row) {
		int dateColumnIndex = ViewModels.findColumn(model, myDateColumn);
		// The cell must hold a java.util.Date; any other type fails the cast.
		Date date = (Date)model.getValue(row, dateColumnIndex);
		if (date==null) return null;
		// The day is taken from a calendar built by Dates.newCalendar, so that calendar decides
		// which day the date falls on.
		int dayOfMonth = Dates.newCalendar(date).get(Calendar.DAY_OF_MONTH);
		return Utilities.formatToAtLeastTwoDigits(dayOfMonth) + ".";
	}

}
