package xcnf.core.view.importer.wizard;

import xcnf.core.keylist.Keylist;

/**
 * Text-to-key map of a keylist whose keys are Double values.
 */
final class DoubleKeylistMapDecorator extends KeylistMapDecorator<Double> {

    @SuppressWarnings("unchecked")
    DoubleKeylistMapDecorator(Keylist<?, ?> keylist) {
        // Unchecked cast. Keys that are not Double fail only where a key is used as one.
        super((Keylist<Double, ?>) keylist);
    }
}
