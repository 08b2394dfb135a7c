package xcnf.core.view.query;

import xcnf.core.view.model.ViewModel;

/**
 * A parameter declared by a PARAMETER annotation; its value is bound, taken from the parameters of
 * the view model or, if unset there, the default expression.
 */
final class ParameterVariable extends AbstractVariable {

    private final String parameterName;

    ParameterVariable(final ParameterAnnotation annotation) {
        super(annotation.getName(), typeOf(annotation.getTypeName()), annotation.getDefault());
        // The placeholder is xcnf.<name>, but the model is asked for the plain name.
        this.parameterName = annotation.getName();
    }

    private static Class<?> typeOf(final String typeName) {
        // An unknown type fails when the variable is created, not when the query runs.
        try {
            return Class.forName(typeName);
        } catch (final ClassNotFoundException exc) {
            throw new IllegalArgumentException("unknown parameter type " + typeName, exc);
        }
    }

    @Override
    Object valueOf(final ViewModel viewModel) {
        // A set value is bound through "?". An unset value gives the default expression, or null,
        // as text.
        return viewModel.getParameterValue(parameterName)
                .<Object>map(value -> Condition.of("?", value))
                .orElseGet(() -> getDefault() == null ? "null" : getDefault());
    }
}
