package xcnf.core.view.form.builder;

import xcnf.core.view.table.DataModel;

/**
 * Adjusts the buttons of a choice field to the row shown, e.g. disables keys that the row does
 * not allow. Named with its parameters in the layout ("class params").
 */
public interface ChoiceMask {

	/**
	 * Takes the params part of the layout's "class params".
	 */
	void parseParams(String params);

	/**
	 * Adjusts clickPanels to the given row and column of the model.
	 */
	void setMask(DataModel dataModel, int row, int column, ClickPanel[] clickPanels, boolean multipleEdit);
}
