package xcnf.core.view.column.checker;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * Base of checkers whose decision is a script, evaluated with the cell as arguments.
 */
/*default*/abstract class ScriptableColumnChecker implements LegacyColumnChecker {

	/**
	 * The script text to evaluate.
	 */
	protected String script;

	/**
	 * Every checker evaluates its script as Groovy. Subclasses reach the evaluator only through
	 * getScriptEvaluator.
	 */
	private final ScriptEvaluator scriptEvaluator = ScriptableColumnChecker::evaluateGroovy;

	@Override
	public void setParams(String params) {
		// scripts take their arguments from the cell
	}

	protected final ScriptEvaluator getScriptEvaluator() {
		return scriptEvaluator;
	}

	protected static ArgumentBuilder scriptArgumentBuilder() {
		return new ArgumentBuilder();
	}

	/**
	 * Evaluates the script as Groovy, the arguments bound as variables.
	 */
	private static Object evaluateGroovy(String script, Map<String, Object> arguments) {
		// Each call uses a new shell. The map is copied because the binding stores script
		// assignments in it, and the argument map from build() is unmodifiable.
		return new GroovyShell(new Binding(new HashMap<>(arguments))).evaluate(script);
	}

	/**
	 * Evaluates a script with named arguments.
	 */
	@FunctionalInterface
	interface ScriptEvaluator {
		Object evaluate(String script, Map<String, Object> arguments);
	}

	/**
	 * The checked cell, given to the script as {@code cell}.
	 */
	public record Cell(DataModel model, int row, int column) {

		static Cell of(DataModel model, int row, int column) {
			return new Cell(model, row, column);
		}

		/**
		 * @return the value of the cell, or null for a row outside the model
		 */
		public Object getValue() {
			// A row outside 0..rowCount-1, for example -1, gives null instead of an exception from
			// the model. The column is not checked.
			return row >= 0 && row < model.getRowCount() ? model.getValueAt(row, column) : null;
		}
	}

	/**
	 * Collects the script arguments by name.
	 */
	static final class ArgumentBuilder {
		private final Map<String, Object> arguments = new HashMap<>();

		ArgumentBuilder cell(Cell cell) {
			arguments.put("cell", cell);
			return this;
		}

		ArgumentBuilder ctx(ViewContext ctx) {
			arguments.put("ctx", ctx);
			return this;
		}

		ArgumentBuilder value(Object value) {
			arguments.put("value", value);
			return this;
		}

		ArgumentBuilder model(DataModel model) {
			arguments.put("model", model);
			return this;
		}

		ArgumentBuilder row(int row) {
			arguments.put("row", row);
			return this;
		}

		ArgumentBuilder column(int column) {
			arguments.put("column", column);
			return this;
		}

		Map<String, Object> build() {
			// The result is a copy, so later calls on the builder do not change a map already
			// built.
			return Collections.unmodifiableMap(new HashMap<>(arguments));
		}
	}
}
