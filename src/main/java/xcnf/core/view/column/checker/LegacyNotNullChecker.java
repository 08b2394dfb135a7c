package xcnf.core.view.column.checker;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * Decides per row whether a cell requires a value.
 */
public interface LegacyNotNullChecker extends LegacyColumnChecker {

	/**
	 * True if the cell must hold a value in this row.
	 */
	boolean isNotNull(ViewContext ctx, DataModel model, int row, int column);
}
