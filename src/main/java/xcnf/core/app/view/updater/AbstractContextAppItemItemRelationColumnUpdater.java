/*
 * Fixes the relation type at the context value for updaters, leaving the item type to subclasses.
 */
package xcnf.core.app.view.updater;

import xcnf.core.app.view.ContextAppItemRelationType;

abstract class AbstractContextAppItemItemRelationColumnUpdater
        extends
            AbstractAppItemItemRelationColumnUpdater
        implements ContextAppItemRelationType {

}
