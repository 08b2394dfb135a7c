package xcnf.core.view.form.builder;

import xcnf.core.context.ViewContext;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;

/**
 * Options of reading a stored mask into the designer: besides building the form, every element
 * goes as a row into the item model.
 */
final class XmlToRdOptions extends RdToXmlOptions {

	/**
	 * Each element read goes into this model as a row.
	 */
	private ViewModel itemModel;
	/**
	 * Null unless a table is being rebuilt with new defaults.
	 */
	private Defaults newDefaults;

	XmlToRdOptions(Defaults defaults, DataPanel.Mode tableMode, ViewPanel viewPanel,
			DataModel dataModel, ViewContext context) {
		super(defaults, tableMode, viewPanel, dataModel, context);
	}

	ViewModel getItemModel() {
		return itemModel;
	}

	void setItemModel(ViewModel itemModel) {
		this.itemModel = itemModel;
	}

	/** Defaults waiting to replace the current ones while a table is rebuilt; null otherwise. */
	Defaults getNewDefaults() {
		return newDefaults;
	}

	void setNewDefaults(Defaults newDefaults) {
		this.newDefaults = newDefaults;
	}
}
