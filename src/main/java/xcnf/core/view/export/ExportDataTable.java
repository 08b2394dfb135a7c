/*
 * A view table for export data that takes its default renderer from the table of the model's view
 * panel, if there is one, so values look as they do in that panel.
 */
package xcnf.core.view.export;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.SimpleViewTable;

public final class ExportDataTable extends SimpleViewTable {

	private static final long serialVersionUID = 1L;
	
	public ExportDataTable(ViewModel model, GridColumnModel columnModel, boolean sortable) {
		super(model, columnModel, sortable);
		
		ViewPanel parentPanel = model.getViewPanel();
		if (parentPanel != null) {
			// Without a parent panel, the default renderer of SimpleViewTable stays in place.
			setDefaultRenderer(parentPanel.getCnfTable().getDefaultRenderer());
		}
	}
}
