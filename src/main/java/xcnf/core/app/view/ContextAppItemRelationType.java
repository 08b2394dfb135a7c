/*
 * Mixin whose default getter fixes the relation type at 100; that value is bound to the relation's
 * TYPE, not to an item's TYPE.
 */
package xcnf.core.app.view;

public interface ContextAppItemRelationType extends AppItemRelationType {

    public static final Integer CONTEXT_APP_ITEM_RELATION_TYPE = 100;

    @Override
    default public Integer getRelationType() {
        return CONTEXT_APP_ITEM_RELATION_TYPE;
    }
    
}
