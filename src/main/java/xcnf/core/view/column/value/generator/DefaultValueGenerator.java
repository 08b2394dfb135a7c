package xcnf.core.view.column.value.generator;

import xcnf.core.view.model.ViewModel;

/**
 * Generates the configured initial value, converted to the class of the column.
 */
public final class DefaultValueGenerator implements ValueGenerator {

	/**
	 * The generator is stateless, so one shared instance serves all columns.
	 */
	private static final DefaultValueGenerator INSTANCE = new DefaultValueGenerator();

	private DefaultValueGenerator() {
	}

	public static DefaultValueGenerator getInstance() {
		return INSTANCE;
	}

	@Override
	public Object makeValue(final ViewModel model, final int row, final int column, final Object value) {
		// Needs a non-null model, unlike generators not tied to one. The row is ignored, and the
		// configured value is passed to the column's apply.
		return model.getColumnDesc(column).apply(value);
	}
}
