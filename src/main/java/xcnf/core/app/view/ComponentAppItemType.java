/*
 * Mixin whose default getter fixes the item type at 100 for component items.
 */
package xcnf.core.app.view;

public interface ComponentAppItemType extends AppItemType {

    public static final Integer COMPONENT_APP_ITEM_TYPE = 100;

    @Override
    default public Integer getItemType() {
        return COMPONENT_APP_ITEM_TYPE;
    }
}
