/*
 * Keeps APP_ITEM_ITEM_RELATION in step with a view model's relation column when the model is
 * stored. Before the store, the relations of rows marked deleted are removed. After the store,
 * every row whose relation column changed is merged with its new id list. Both phases skip an
 * unmodified model and need exactly one key column, whose value becomes SELF_ID. Subclasses supply
 * the column name, the item type and the relation type.
 */
package xcnf.core.app.view.updater;

import java.sql.SQLException;
import java.util.Collections;

import xcnf.core.app.view.AppItemRelationType;
import xcnf.core.app.view.AppItemType;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.updater.ConfigurableUpdaterAdapter;
import xcnf.core.view.updater.UpdaterException;

abstract class AbstractAppItemItemRelationColumnUpdater extends ConfigurableUpdaterAdapter
        implements AppItemRelationType, AppItemType {

    /**
     * Arguments are self id, relation type and item type; the EXISTS check limits the delete to
     * relations pointing at items of this item type, so relations of the same type to other kinds
     * of items survive.
     */
    private static final String DELETE_FROM_APP_ITEM_ITEM_RELATION_SQL = "DELETE FROM APP_ITEM_ITEM_RELATION r WHERE     r.SELF_ID = ? AND r.TYPE = ? AND EXISTS(SELECT 1 FROM APP_ITEM o WHERE o.id = r.other_id AND o.TYPE = ?)";
    // synchronizes the stored relations with the new related ids: missing ones are inserted, dropped ones deleted
    private static final String MERGE_INTO_APP_ITEM_ITEM_RELATION_SQL = "MERGE INTO APP_ITEM_ITEM_RELATION d USING (WITH current_related AS (SELECT self_id, other_id FROM app_item_item_relation r JOIN app_item o ON r.other_id = o.id WHERE     r.self_id = ? AND r.type = ? AND o.type = ?),new_related AS (SELECT id FROM app_item WHERE %s AND TYPE = ?)SELECT ? self_id,COALESCE (c.other_id, n.id) other_id,? type,CASE WHEN id IS NULL THEN 1 END rm,? owner,SYSDATE modification,? modifier FROM current_related  c FULL JOIN new_related n ON c.other_id = n.id) s ON (    d.SELF_ID = s.SELF_ID AND d.OTHER_ID = s.OTHER_ID AND d.TYPE = s.TYPE)WHEN MATCHED THEN UPDATE SET d.MODIFIER = d.MODIFIER DELETE WHERE s.rm = 1 WHEN NOT MATCHED THEN INSERT     (SELF_ID,OTHER_ID,TYPE,OWNER,CREATION,CREATOR,MODIFICATION,MODIFIER) VALUES (s.SELF_ID,s.OTHER_ID,s.TYPE,s.OWNER,s.MODIFICATION,s.MODIFIER,s.MODIFICATION,s.MODIFIER)";

    /**
     * Name of the view column holding the related ids, resolved with ViewModels.findColumn after
     * the store.
     */
    abstract protected String getColumnName();

    @Override
    public void updateBeforeStore(ViewModel model) throws UpdaterException {
        if (!model.isModified()) {
            return;
        }
        int[] keyIndizes = model.getKeyIndizes();
        // A missing or composite key cannot yield a single SELF_ID.
        if (keyIndizes.length != 1) {
            throw new IllegalStateException();
        }
        int keyIndex = keyIndizes[0];
        handleDeletedRows(model, keyIndex);
    }

    @Override
    public void updateAfterStore(ViewModel model) throws UpdaterException {
        if (!model.isModified()) {
            return;
        }
        int[] keyIndizes = model.getKeyIndizes();
        if (keyIndizes.length != 1) {
            throw new IllegalStateException();
        }
        int keyIndex = keyIndizes[0];
        handleModifiedRows(model, keyIndex);
    }

    private void handleDeletedRows(ViewModel model, int keyIndex) throws UpdaterException {
        try {
            RawModel internalModel = model.getRawModel();
            // Walks the raw model, where rows marked deleted are still present with their key
            // values.
            for (int rowIndex = 0; rowIndex < internalModel.getRowCount(); rowIndex++) {
                if (internalModel.isDeleted(rowIndex)) {
                    handleDeletedRow(model, rowIndex, keyIndex);
                }
            }
        } catch (SQLException failure) {
            // The first failing delete stops the loop; deletes already run stay executed.
            throw new UpdaterException(failure);
        }
    }

    private void handleDeletedRow(ViewModel model, int deletedRowIndex, int keyIndex) throws SQLException {
        Number selfId = (Number) model.getRawModel().getValue(deletedRowIndex, keyIndex);
        SqlExecutor.executeCmd(
            model.getViewContext(),
            DELETE_FROM_APP_ITEM_ITEM_RELATION_SQL,
            selfId,
            getRelationType(),
            getItemType());
    }

    private void handleModifiedRows(ViewModel model, int keyIndex) throws UpdaterException {
        try {
            int relationColumnIndex = ViewModels.findColumn(model, getColumnName());
            int rows = model.getRowCount();
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                // Only rows whose relation cell changed are merged; rows with other edits are left
                // alone.
                if (model.isModified(rowIndex, relationColumnIndex)) {
                    handleModifiedRow(model, rowIndex, keyIndex, relationColumnIndex);
                }
            }
        } catch (SQLException failure) {
            throw new UpdaterException(failure);
        }
    }

    private void handleModifiedRow(ViewModel model, int rowIndex, int keyIndex, int relationColumnIndex) throws SQLException {
        // An absent relation value is merged as an empty list of related ids.
        Iterable<? extends Number> relatedItems = ViewModels.getOptionalValueAt(
            model,
            rowIndex,
            relationColumnIndex,
            Iterable.class)
            .orElse(Collections.emptyList());
        Number selfId = ViewModels.getValueAt(model, rowIndex, keyIndex, Number.class);
        ViewContext viewContext = model.getViewContext();
        // The view context supplies OWNER, and the user id fills both CREATOR and MODIFIER on
        // inserted relations.
        Integer owner = ViewContexts.getDienststelleNrFor(viewContext);
        Integer modifier = ViewContexts.getUserIdFor(viewContext);
        SqlExecutor.executeCmd(
            viewContext,
            MERGE_INTO_APP_ITEM_ITEM_RELATION_SQL.formatted(SqlTools.toInCondition("id", relatedItems)),
            selfId,
            getRelationType(),
            getItemType(),
            getItemType(),
            selfId,
            getRelationType(),
            owner,
            modifier);
    }

}
