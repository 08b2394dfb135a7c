package xcnf.core.view.importer.wizard;

import xcnf.core.keylist.Keylist;

/**
 * Text-to-key map of a keylist whose keys are Integer values.
 */
final class IntegerKeyListMapDecorator extends KeylistMapDecorator<Integer> {

    @SuppressWarnings("unchecked")
    IntegerKeyListMapDecorator(Keylist<?, ?> keylist) {
        // Unchecked cast. Keys that are not Integer fail only where a key is used as one.
        super((Keylist<Integer, ?>) keylist);
    }
}
