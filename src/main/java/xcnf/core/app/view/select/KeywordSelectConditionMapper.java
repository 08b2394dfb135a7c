/*
 * Filters rows by their keyword items related through context relations, item type 110.
 */
package xcnf.core.app.view.select;

import xcnf.core.app.view.KeywordAppItemType;

public final class KeywordSelectConditionMapper
        extends
            AbstractContextAppItemItemRelationColumnToConditionMapper
        implements KeywordAppItemType {

}
