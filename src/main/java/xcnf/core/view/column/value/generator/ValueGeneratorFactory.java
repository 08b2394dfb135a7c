package xcnf.core.view.column.value.generator;

import xcnf.core.context.ViewContext;

/**
 * Creates value generators from the generator parameters of a column.
 */
public interface ValueGeneratorFactory {

	/**
	 * Called with the generator parameter text of one column.
	 */
	ValueGenerator newGenerator(ViewContext ctx, String params);
}
