/*
 * Supplies the item type code that their SQL checks against APP_ITEM.TYPE for related items.
 */
package xcnf.core.app.view;

public interface AppItemType {

    Integer getItemType();

}
