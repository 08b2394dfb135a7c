package xcnf.core.view.column.value.generator;

import xcnf.core.view.model.ViewModel;

/**
 * Generates the value of a cell, e.g. for a new row or on update.
 */
public interface ValueGenerator {

	/**
	 * @param model the model of the cell (may be null for generators not tied to a model)
	 * @param row the row, or -1 if the value is not tied to a data row
	 * @param column the column
	 * @param value the configured parameter value, or null
	 * @return the generated value
	 */
	Object makeValue(ViewModel model, int row, int column, Object value) throws Exception;
}
