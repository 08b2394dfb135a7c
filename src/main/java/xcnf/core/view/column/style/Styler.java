package xcnf.core.view.column.style;

import xcnf.core.view.model.ViewModel;

/**
 * Gives the style of a column's cells by a rule on the row.
 */
public interface Styler {

	/**
	 * @param viewModel the model
	 * @param rowIndex the row (view index)
	 * @return the style of the cell
	 */
	Style styleOf(ViewModel viewModel, int rowIndex);
}
