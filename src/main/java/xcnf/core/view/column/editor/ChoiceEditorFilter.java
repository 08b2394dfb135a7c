package xcnf.core.view.column.editor;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;

/**
 * Restricts the choices of a {@link ChoiceDialog} depending on the edited row.
 */
public abstract class ChoiceEditorFilter extends AbstractSelector {

	private int row;

	/**
	 * @param row the edited row
	 */
	public void setRow(final int row) {
		this.row = row;
	}

	protected final int getRow() {
		return row;
	}

	/**
	 * @param model the model of the choices
	 */
	public void setModel(final ViewModel model) {
		// Only the model is replaced. The selector keeps its current column index.
		setModel(model, getColumnIndex());
	}
}
