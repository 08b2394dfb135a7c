package xcnf.core.view.updater;

import xcnf.core.context.AppPropertyManager;
import xcnf.core.context.XCNFProperties;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.RawModel;

/**
 * Updatehandler for the AppProperty values: removes deleted properties before store and
 * refreshes the property manager after commit.
 */
public final class AppPropertyUpdater extends ConfigurableUpdaterAdapter
{

    @Override
    public void updateBeforeStore(ViewModel model)
    {
        // properties hier sind immer Text => string
        RawModel intModel = model.getRawModel();
        // Walks the raw model because deleted rows are kept there and no longer show in the view
        // model.
        for (int row = 0; row < intModel.getRowCount(); row += 1) {
            if (intModel.isDeleted(row)) {
                String key = (String) intModel.getValue(row, "NAME");
                // Setting a property to null removes it from XCNFProperties before the store runs.
                model.getViewContext().getInstance(XCNFProperties.class).setProperty(key, null);
            }
        }
    }

    @Override
    public void updateAfterCommit(ViewModel model)
    {
        // Refreshes after commit, so the manager reads the stored values and not the pending ones.
        AppPropertyManager man = model.getViewContext().getInstance(AppPropertyManager.class);
        man.refresh();
    }

}
