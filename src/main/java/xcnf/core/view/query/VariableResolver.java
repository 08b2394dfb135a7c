package xcnf.core.view.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xcnf.core.view.model.ViewModel;

/**
 * Maps the names of the variables of a view query to their values.
 */
final class VariableResolver {

    private VariableResolver() {
    }

    static Map<Object, Object> of(final ViewModel viewModel) {
        final Map<Object, Object> values = new HashMap<>();
        // Values are computed anew on every call, from the model's current state.
        viewModel.getVariableMapSupplier().get().forEach((name, variable) -> {
            // Only an AbstractVariable can compute a value; other variables stay unresolved.
            if (variable instanceof final AbstractVariable abstractVariable) {
                values.put(name, abstractVariable.valueOf(viewModel));
            }
        });
        return values;
    }

    /**
     * Without a view model only the defaults of the parameters are known.
     */
    static Map<Object, Object> of(final List<Annotation> annotations) {
        final Map<Object, Object> values = new HashMap<>();
        Variables.variableMapOf(annotations).forEach((name, variable) -> {
            // Variables without a default are left out rather than mapped to null.
            if (variable.getDefault() != null) {
                values.put(name, variable.getDefault());
            }
        });
        return values;
    }
}
