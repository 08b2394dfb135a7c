/*
 * Derives a value from a Date column of a source model, for use as an extra cross-table column.
 * parseParams stores the date column name. makeValue resolves that name to a column index on first
 * use and hands each non-null date to the subclass's makeValueOf. makeCd returns one string column
 * description, built once, whose type parameters name CrossDateRenderer together with the
 * subclass's renderer type.
 */
package xcnf.core.view.export;

import com.google.common.base.Suppliers;

import java.util.Date;
import java.util.function.Supplier;

import xcnf.core.Global;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.ViewModel;

/**
 * Liefert aus einem Datum ein anderes {@link Object}
 *
 */
abstract class AbstractYearColumn implements AdditionalColumn {

	/**
	 * Memoized, so every makeCd call returns the same description instance, built on the first
	 * call; the model passed to makeCd plays no part in it.
	 */
	private final Supplier<AbstractColumnDesc> columnDescSupplier = Suppliers
			.memoize(this::newColumnDesc);

	private final String columnName;

	private String dateColumnName;

	/**
	 * -1 means unresolved; once found, the index is reused for every later model passed to
	 * makeValue.
	 */
	private int dateColumnNameIndex = -1;

	AbstractYearColumn(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public final void parseParams(String params) {
		dateColumnName = params;
	}

	@Override
	public final String getColumnName() {
		return columnName;
	}

	@Override
	public final AbstractColumnDesc makeCd(ViewModel model) {
		return columnDescSupplier.get();
	}

	final AbstractColumnDesc newColumnDesc() {
		AbstractColumnDesc cd = new ColumnDescString(this.getColumnName());
		cd.columnLabel = cd.getColumnName();
		cd.maskLabel = cd.getColumnName();
		cd.typeParams = makeColumnDescTypeParams(getCrossDateRendererType());
		cd.parseParams();
		return cd;
	}

	private static String makeColumnDescTypeParams(String crossDateRendererType) {
		return String.format("{r %s %s}", CrossDateRenderer.class.getName(),
				crossDateRendererType);
	}

	/**
	 * Typ des Renderers, z.B. für {@link CrossDateRenderer}
	 *
	 * @return Typ als {@link String}
	 * @see CrossDateRenderer
	 */
	protected abstract String getCrossDateRendererType();

	@Override
	public final Object makeValue(ViewModel srcModel, int row) {
		if (dateColumnNameIndex == -1) {
			dateColumnNameIndex = srcModel.findColumn(dateColumnName);
			// A failed lookup leaves the index at -1, so each later call searches again and
			// reports the error again.
			if (dateColumnNameIndex == -1) {
				Global.err(srcModel.getViewContext(), "can't find column " + dateColumnName);
				return null;
			}
		}
		Date date = (Date) srcModel.getValue(row, dateColumnNameIndex);
		return (date == null) ? null : makeValueOf(date);
	}

	/**
	 * Holt als {@link Object} ein anderes {@link Object} aus einem übergebenen
	 * {@link Date}
	 *
	 * @param date
	 *            {@link Date}
	 * @return {@link Object}
	 */
	protected abstract Object makeValueOf(Date date);

}
