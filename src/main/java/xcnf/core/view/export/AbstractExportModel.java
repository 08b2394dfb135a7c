package xcnf.core.view.export;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.AbstractColumnDescDecimal;
import xcnf.core.view.column.ColumnDescDouble;

/**
 * Base of the export models with the number test shared by the exporters.
 */
public abstract class AbstractExportModel implements ExportModel {

	/**
	 * Integer, long and double columns count as numbers unless their values are exported as
	 * rendered text (value display 2).
	 */
	@Override
	public boolean isNumber(int column) {
		final AbstractColumnDesc columnDesc = getColumnDesc(column);
		// Value display 2 writes the rendered text, so even numeric columns then count as text.
		// Other column types never count as numbers here.
		return getValDisplay(column) != 2
				&& (columnDesc instanceof AbstractColumnDescDecimal || columnDesc instanceof ColumnDescDouble);
	}
}
