package xcnf.core.configurable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.stream.StreamSupport;

/**
 * Column name lists of diagram descriptions given as JSON: either an array such as ["A", "B"] or
 * an object holding that array under "columns".
 */
public final class ConfigTypeXdColumnList {

    private ConfigTypeXdColumnList() {
    }

    /**
     * Empty when the text is no JSON list, so the caller can fall back to its plain format.
     */
    public static List<String> parseFrom(String colNames) {
        // colNames must not be null.
        final String trimmed = colNames.trim();
        // Plain text such as "A, B" is not parsed at all and yields an empty list.
        if (!trimmed.startsWith("[") && !Configurables.isConfigurableSpecification(trimmed)) {
            return List.of();
        }
        try {
            JsonElement parsed = JsonParser.parseString(trimmed);
            // An object without "columns" leaves null and gives an empty list.
            if (parsed.isJsonObject()) {
                parsed = parsed.getAsJsonObject().get("columns");
            }
            if (parsed == null || !parsed.isJsonArray()) {
                return List.of();
            }
            final JsonArray array = parsed.getAsJsonArray();
            // An element that is not a plain value, as in ["A", {}], throws; the catch then
            // empties the whole list. The result is unmodifiable.
            return StreamSupport.stream(array.spliterator(), false).map(JsonElement::getAsString).map(String::trim).toList();
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException exc) {
            return List.of();
        }
    }
}
