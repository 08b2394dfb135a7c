/*
 * Supplies node ids, parent ids and group display names so the rows of a view model form a tree.
 */
package xcnf.core.view.export.dialog;

import xcnf.core.view.model.ViewModel;

public interface HierarchyProvider {

    void initWithModel(ViewModel model);

    Object getNodeId(int row);

    Object getParentNodeId(int row);

    Object getParentNodeId(Object nodeId);

    String getNodeDisplayName(Object obj);
}
