package xcnf.core.context;

import java.util.concurrent.atomic.AtomicReference;

import xcnf.core.view.generator.ViewGeneratorFactory;

/**
 * Holds the {@link ViewGeneratorFactory} of a {@link ViewContext}, replaceable by {@link ViewContexts#setViewGeneratorFactory}.
 */
final class ViewGeneratorFactoryReference extends AtomicReference<ViewGeneratorFactory> implements ViewContextObject {

    private static final long serialVersionUID = 1L;

    /**
     * Starts with the init-time factory; AtomicReference makes a later replacement visible to all
     * threads.
     */
    ViewGeneratorFactoryReference(final ViewGeneratorFactory viewGeneratorFactory) {
        super(viewGeneratorFactory);
    }
}
