/*
 * Decides whether a cell must hold a value by running the inherited script with the cell, context,
 * model, row and column, then turning the script's result into a boolean.
 */
package xcnf.core.view.column.checker;

import java.util.Map;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * A column checker for (not) null values in the DB.
 *
 */
/*default*/abstract class ScriptableNotNullChecker extends ScriptableColumnChecker implements LegacyNotNullChecker {

	@Override
	public boolean isNotNull(ViewContext ctx, DataModel model, int row, int column) {
		Map<String, Object> arguments = scriptArgumentBuilder()
				.cell(ScriptableColumnChecker.Cell.of(model, row, column))
				.ctx(ctx)
				.model(model)
				.row(row)
				.column(column)
				.build();
		return mapResultToBoolean(getScriptEvaluator().evaluate(script, arguments));
	}

	/**
	 * Booleans pass through and numbers are true when nonzero after truncation, so 0.5 gives
	 * false; any other non-null object counts as true.
	 */
	boolean mapResultToBoolean(Object result) {
		if (result instanceof Boolean booleanResult) {
			return booleanResult.booleanValue();
		} else if (result instanceof Number numberResult) {
			return numberResult.intValue() != 0;
		}
		return result != null;
	}

}
