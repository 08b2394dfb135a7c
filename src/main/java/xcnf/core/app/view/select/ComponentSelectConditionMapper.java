/*
 * Filters rows by their component items related through context relations, item type 100.
 */
package xcnf.core.app.view.select;

import xcnf.core.app.view.ComponentAppItemType;

public final class ComponentSelectConditionMapper
        extends
            AbstractContextAppItemItemRelationColumnToConditionMapper
        implements ComponentAppItemType {

}
