package xcnf.auth.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code ${name}} placeholders in texts. A placeholder may give a default after a colon,
 * {@code ${name:default}}, used when the name does not resolve; otherwise an unresolved placeholder stays as it is.
 */
public final class PropertyUtils {

    /**
     * Group 1 is the name, without ':' or '}'; group 2 is the optional default after the first
     * colon, and may be empty.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");

    private PropertyUtils() {
    }

    public static String replaceProperties(final String value, final Properties properties) {
        return replaceProperties(value, properties::getProperty);
    }

    public static String replaceProperties(final String value, final PlaceholderResolver resolver) {
        if (value == null) {
            return null;
        }
        final Matcher matcher = PLACEHOLDER.matcher(value);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String resolved = resolver.resolvePlaceholder(matcher.group(1));
            // The resolved value comes first, then the default, else the placeholder is kept
            // unchanged: "${db:xcnf}" with db unset gives "xcnf".
            final String replacement = resolved != null ? resolved : matcher.group(2) != null ? matcher.group(2) : matcher.group();
            // Quoting keeps '$' and '\' in values literal; inserted values are never scanned for
            // placeholders again.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
