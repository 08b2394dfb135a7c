package xcnf.core.view.importer.wizard;

import java.util.AbstractMap;
import java.util.Set;

import xcnf.core.keylist.Keylist;

/**
 * Lookup-only map view of a keylist from the value text to the key, so imported texts can be
 * turned into the keys the column stores. It can't be iterated: its entry set is empty.
 *
 * @param <K> the key type of the keylist
 */
class KeylistMapDecorator<K> extends AbstractMap<String, K> {

    private final Keylist<K, ?> keylist;

    KeylistMapDecorator(Keylist<K, ?> keylist) {
        this.keylist = keylist;
    }

    @Override
    public K get(Object text) {
        // Null text gives null without asking the keylist. Other objects are looked up by their
        // toString.
        return text == null ? null : keylist.getKey(text.toString());
    }

    @Override
    public boolean containsKey(Object text) {
        // A text whose key is null counts as absent.
        return get(text) != null;
    }

    @Override
    public Set<Entry<String, K>> entrySet() {
        // Because the entry set is empty, size is 0 and iteration yields nothing, even though get
        // finds keys.
        return Set.of();
    }
}
