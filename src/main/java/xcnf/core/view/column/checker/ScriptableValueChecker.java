/*
 * Checks a value entered into a cell by passing it, with the cell, context, model, row and column,
 * to the inherited script.
 */
package xcnf.core.view.column.checker;

import java.util.Map;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * A column checker for database values.
 *
 */
/*default*/abstract class ScriptableValueChecker extends ScriptableColumnChecker implements LegacyValueChecker {

	@Override
	public Object checkValue(ViewContext ctx, Object value, DataModel model, int row, int column) throws Exception {
		Map<String, Object> arguments = scriptArgumentBuilder()
				.cell(ScriptableColumnChecker.Cell.of(model, row, column))
				.ctx(ctx)
				.value(value)
				.model(model)
				.row(row)
				.column(column)
				.build();
		// No conversion is applied, so the caller receives whatever object the script evaluator
		// yields.
		return getScriptEvaluator().evaluate(script, arguments);
	}

}
