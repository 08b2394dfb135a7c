package xcnf.core.view.query;

import xcnf.core.view.model.ViewModel;

/**
 * Base of the variables a view query may contain.
 */
abstract class AbstractVariable implements Variable {

    private final String name;
    private final Class<?> type;
    private final String defaultValue;

    AbstractVariable(final String basename, final Class<?> type, final String defaultValue) {
        // Subclasses pass the bare name, so basename ROW_LIMIT becomes placeholder xcnf.ROW_LIMIT.
        this.name = "xcnf." + basename;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Class<?> getType() {
        return type;
    }

    @Override
    public final String getDefault() {
        return defaultValue;
    }

    /**
     * @return the value of the variable for a view model: a String or a {@link QueryPart}
     */
    abstract Object valueOf(ViewModel viewModel);
}
