package xcnf.core.view.query;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Declares a Java method that actions and $name references can call by name.
 */
final class FunctionAnnotation extends Annotation {

    /**
     * Attribute wellknown by function annotations.
     */
    private enum Attribute {

        /**
         * Name of the function to be used when referencing it.
         */
        NAME,
        /**
         * Class name containing method to be invoked.
         */
        CLASS,
        /**
         * Java method name.
         */
        METHOD,
        /**
         * A list of Java parameter types (optional).
         */
        PARAMETERTYPES(true),
        /**
         * The default return value (optional).
         */
        DEFAULT(true);

        private final boolean optional;

        private Attribute() {
            this(false);
        }

        private Attribute(final boolean optional) {
            this.optional = optional;
        }

        boolean isOptional() {
            return optional;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {

            // Attribute keys in the definition map are the lowercase constant names, e.g.
            // "parametertypes".
            return name().toLowerCase();
        }
    }

    private final String name;

    private final String className;

    private final String methodName;

    private final List<String> parameterTypeNames;

    private final Optional<String> defaultResult;

    FunctionAnnotation(
    final String name,
    final String className,
    final String methodName,
    final Collection<String> parameterTypeNames,
    final String defaultResult) {

        super(Type.FUNCTION);

        this.name = Objects.requireNonNull(name);
        this.className = Objects.requireNonNull(className);
        this.methodName = Objects.requireNonNull(methodName);
        // A null list stands for no parameter types.
        this.parameterTypeNames = parameterTypeNames == null ? Collections.emptyList() : List.copyOf(parameterTypeNames);

        this.defaultResult = Optional.ofNullable(defaultResult);
    }

    /**
     * Creates a new function annotation from the given attributes.
     * 
     * @param annotationType
     *            - see {@link FunctionAnnotation}.
     * @param attributeDefinitions
     *            - each pair represents the attribute name and the attibute value.
     * @throws IllegalArgumentException
     *             if mandatory attributes are missing.
     */
    static FunctionAnnotation newFunctionAnnotationFrom(
    final Type annotationType,
    final Map<String, Object> attributeDefinitions) {

        // check for mandatory attributes
        for (final Attribute attribute : Attribute.values()) {
            // Only presence is checked; a mandatory key holding null still fails later in the
            // constructor.
            if (!attribute.isOptional()) {
                final String attributeName = attribute.toString();
                Preconditions.checkArgument(
                        attributeDefinitions.containsKey(attributeName),
                        "Missing mandatory attribute \'" + attributeName + "\' for annotation of type \'" + annotationType + "\'.");
            }
        }

        final String name = (String) attributeDefinitions.get(Attribute.NAME.toString());
        final String className = (String) attributeDefinitions.get(Attribute.CLASS.toString());
        final String methodName = (String) attributeDefinitions.get(Attribute.METHOD.toString());
        // The parameter types are assumed to be a list of strings; any other type throws
        // ClassCastException here.
        @SuppressWarnings("unchecked")
        final List<String> parameterTypeNames = (List<String>) attributeDefinitions.get(Attribute.PARAMETERTYPES.toString());
        final String defaultResult = (String) attributeDefinitions.get(Attribute.DEFAULT.toString());

        return new FunctionAnnotation(name, className, methodName, parameterTypeNames, defaultResult);
    }

    public final String getName() {
        return name;
    }

    public final String getClassName() {
        return className;
    }

    public final String getMethodName() {
        return methodName;
    }

    public final List<String> getParameterTypeNames() {
        return Collections.unmodifiableList(parameterTypeNames);
    }

    public final Optional<String> getDefaultResult() {
        return defaultResult;
    }

    /**
     * Method overriden to provide more readable debug output of instance attributes.
     */
    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("type", getType())
                .add("name", name)
                .toString();
    }
}
