/*
 * Mixin whose default getter fixes the item type at 110 for keyword items.
 */
package xcnf.core.app.view;

public interface KeywordAppItemType extends AppItemType {

    public static final Integer KEYWORD_APP_ITEM_TYPE = 110;

    @Override
    default public Integer getItemType() {
        return KEYWORD_APP_ITEM_TYPE;
    }
}
