package xcnf.core.view.column.checker;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * Checks and converts a value entered into a cell.
 */
public interface LegacyValueChecker extends LegacyColumnChecker {

	/**
	 * @return the (possibly converted) value to store
	 * @throws Exception with the message to show if the value is refused
	 */
	Object checkValue(ViewContext ctx, Object value, DataModel model, int row, int column) throws Exception;
}
