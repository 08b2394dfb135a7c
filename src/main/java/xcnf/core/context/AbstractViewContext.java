package xcnf.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xcnf.core.view.generator.DefaultViewGeneratorFactory;

/**
 * A view context holding its instances in a map by class.
 */
public abstract class AbstractViewContext implements ViewContext {

    /**
     * Only the name is kept; it is what ViewContextSupplier.get compares against.
     */
    private final String name;
    /**
     * ConcurrentHashMap takes no null keys or values, so registering a null instance throws
     * NullPointerException.
     */
    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    protected AbstractViewContext(final String name) {
        this.name = name;
    }

    /**
     * Registers the instances every context has; subclasses call it once their own instances are registered.
     */
    protected AbstractViewContext init() {
        // Reads the XCNFDataSource already registered, so subclasses must register it before
        // calling init.
        register(XCNFInstanceFactory.class, new XCNFInstanceFactory(getInstance(XCNFDataSource.class)));
        register(ViewGeneratorFactoryReference.class, new ViewGeneratorFactoryReference(DefaultViewGeneratorFactory.instance()));
        // The supplier only ever hands out this context.
        register(ViewContextSupplier.class, new ViewContextSupplier(this));
        return this;
    }

    /**
     * Registers {@code instance} under {@code type}, replacing an earlier one.
     */
    public final <T> void register(final Class<T> type, final T instance) {
        instances.put(type, instance);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final <T> T getInstance(final Class<T> type) {
        // An unregistered type yields null, because Class.cast passes null through.
        return type.cast(instances.get(type));
    }
}
