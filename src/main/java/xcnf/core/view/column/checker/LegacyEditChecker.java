package xcnf.core.view.column.checker;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * Decides per row whether a cell is editable.
 */
public interface LegacyEditChecker extends LegacyColumnChecker {

	/**
	 * @return the editable level of the cell (0 = not editable)
	 */
	int getEditable(ViewContext ctx, DataModel model, int row, int column);
}
