package xcnf.core.configurable;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * Edit context handed to configurable editors: the view context and, where there is one, the data
 * model being edited.
 */
public final class XcnfEditContext {

    private final ViewContext viewContext;
    /**
     * Not final: this is null until setDefaultModel is called, and it can be replaced later.
     */
    private DataModel dataModel;

    public XcnfEditContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    /**
     * Editors read it at the time of use, so a new model takes effect for later edits.
     */
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }
}
