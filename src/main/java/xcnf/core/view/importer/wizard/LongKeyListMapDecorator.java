package xcnf.core.view.importer.wizard;

import xcnf.core.keylist.Keylist;

/**
 * Text-to-key map of a keylist whose keys are Long values.
 */
final class LongKeyListMapDecorator extends KeylistMapDecorator<Long> {

    @SuppressWarnings("unchecked")
    LongKeyListMapDecorator(Keylist<?, ?> keylist) {
        // Unchecked cast. Keys that are not Long fail only where a key is used as one.
        super((Keylist<Long, ?>) keylist);
    }
}
