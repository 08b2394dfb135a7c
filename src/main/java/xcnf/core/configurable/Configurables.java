package xcnf.core.configurable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Optional;

/**
 * Helpers for Configurables-JSON specifications: a JSON object such as
 * {"className": "a.b.C", "classConfig": {...}} given as a parameter string.
 */
public final class Configurables {

    private Configurables() {
    }

    /**
     * True for a string that is a JSON object by its form: it starts with '{' and ends with '}'.
     * Legacy parameters such as "{x view.column" are not.
     */
    public static boolean isConfigurableSpecification(String params) {
        // A null parameter is not a specification.
        if (params == null) {
            return false;
        }
        final String trimmed = params.trim();
        // Only the first and last characters are checked: "{x}" passes, although the parser may
        // reject it later.
        return trimmed.startsWith("{") && trimmed.endsWith("}");
    }

    /**
     * Empty for a string that is not a specification or does not parse as JSON.
     */
    public static Optional<JsonElement> parseConfigurableSpecification(String params) {
        // Strings that fail the form check are never parsed.
        if (!isConfigurableSpecification(params)) {
            return Optional.empty();
        }
        try {
            return Optional.of(JsonParser.parseString(params));
        } catch (JsonParseException exc) {
            return Optional.empty();
        }
    }

    /**
     * The specification of the given class with an empty class configuration, so every field
     * takes its default.
     */
    public static String defaultSpecificationOf(Class<?> clazz) {
        // For String.class the result is {"className":"java.lang.String","classConfig":{}}.
        final JsonObject specification = new JsonObject();
        specification.addProperty("className", clazz.getName());
        specification.add("classConfig", new JsonObject());
        return specification.toString();
    }
}
