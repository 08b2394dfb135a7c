/*
 * Decides a cell's edit state by running the inherited script with the cell, view context, model,
 * row and column as named arguments, then reducing the script's result to an int.
 */
package xcnf.core.view.column.checker;

import java.util.Map;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * A column checker for edit modus.
 *
 */
/*default*/abstract class ScriptableEditChecker extends ScriptableColumnChecker implements LegacyEditChecker {

	@Override
	public int getEditable(ViewContext ctx, DataModel model, int row, int column) {
		Map<String, Object> arguments = scriptArgumentBuilder()
				.cell(ScriptableColumnChecker.Cell.of(model, row, column))
				.ctx(ctx)
				.model(model)
				.row(row)
				.column(column)
				.build();
		return mapResultToInt(getScriptEvaluator().evaluate(script, arguments));
	}

	/**
	 * Only Number results count, truncated toward zero (2.7 gives 2); a String, Boolean or null
	 * result yields -1.
	 */
	int mapResultToInt(Object result) {
		if (result instanceof Number numberResult) {
			return numberResult.intValue();
		}
		return -1;
	}
}
