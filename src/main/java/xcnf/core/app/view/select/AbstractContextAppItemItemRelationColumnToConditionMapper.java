/*
 * Fixes the relation type at the context value for select mappers, leaving the item type to
 * subclasses.
 */
package xcnf.core.app.view.select;

import xcnf.core.app.view.ContextAppItemRelationType;

abstract class AbstractContextAppItemItemRelationColumnToConditionMapper
        extends
            AbstractAppItemItemRelationColumnToConditionMapper
        implements ContextAppItemRelationType {

}
