package xcnf.core.view.query;

import java.util.Map;

/**
 * Declares a query parameter {@code name} of a Java {@code type} with a {@code default} SQL
 * expression.
 */
final class ParameterAnnotation extends Annotation {

    private final String name;
    private final String typeName;
    private final String defaultValue;

    ParameterAnnotation(final Map<String, Object> attributes) {
        super(Type.PARAMETER);
        this.name = (String) attributes.get("name");
        // The type defaults to java.lang.String; it must be a class name that Class.forName can
        // load.
        this.typeName = (String) attributes.getOrDefault("type", String.class.getName());
        // May be null; ParameterVariable then writes SQL null while the parameter is unset.
        this.defaultValue = (String) attributes.get("default");
    }

    String getName() {
        return name;
    }

    String getTypeName() {
        return typeName;
    }

    String getDefault() {
        return defaultValue;
    }
}
