package xcnf.auth.util;

/**
 * Resolves the name of a {@code ${name}} placeholder to its value.
 */
@FunctionalInterface
public interface PlaceholderResolver {

    /**
     * @return the value, or null to leave the placeholder as it is
     */
    String resolvePlaceholder(String placeholderName);
}
