/*
 * Before storing, copies the value of one named column into another for every row the model
 * reports as modified. The target is written only when overriding is enabled or the target
 * currently holds no value. Both column names are required configuration fields.
 */
package xcnf.core.view.updater;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Allows to copy the content of a column to another
 */
public class CopyUpdater extends ConfigurableUpdaterAdapter {
    @ConfigurableField(optional = false, label = "Source column", description = "Column to copy value from", editor = EditorString.class)
    @EditorString.EdOptsString
    private String sourceColumn;

    @ConfigurableField(optional = false, label = "Target column", description = "Column to copy value to", editor = EditorString.class)
    @EditorString.EdOptsString
    private String targetColumn;

    /**
     * Defaults to false, so an existing target value is kept unless configured otherwise.
     */
    @ConfigurableField(optional = true, label = "Override", description = "Flag to configure wether a existing value in the target column should be overriden.", editor = EditorBoolean.class)
    @EditorBoolean.EdOptsBool
    private boolean overrideExistingValue;

    @Override
    public void updateBeforeStore(ViewModel model) throws UpdaterException {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (model.isModified(i)) {
                Object sourceValue = ViewModels.getValueAt(model, i, sourceColumn);
                // An empty Optional means the target cell is null; only then, or with the override
                // flag set, is the source value written, even when that value is itself null.
                if (overrideExistingValue || ViewModels.getOptionalValueAt(model, i, targetColumn).isEmpty()) {
                    ViewModels.setValueAt(model, sourceValue, i, targetColumn);
                }
            }
        }
    }
}
