package xcnf.core.keylist;

import xcnf.core.view.model.filter.FilterModel;

/**
 * The <code>Keylists</code> class provides utility methods for keylists.
 */
public final class Keylists {
    
    private Keylists() {
    }
    
    /**
     * Clear selectors of keylist model and add the keylist's value and valid
     * selectors again.
     *
     * @param <K> the type of key
     * @param <V> the type of value
     * @param keylist The keylist object
     */
    public static <K,V> void clearKeylistSelectors(Keylist<K, V> keylist) {
        // Value selector is added but not enabled, while the valid selector is enabled, so by
        // default only valid entries are shown.
        FilterModel keylistModel = keylist.getModel();
        keylistModel.clearSelectors();
        if(keylist.getValueSelector() != null) {
            keylistModel.addSelector( keylist.getValueSelector());
        }
        if(keylist.getValidSelector() != null) {
            keylistModel.addSelector(keylist.getValidSelector());
            keylistModel.enableSelector(keylist.getValidSelector());
        }
    }
}
