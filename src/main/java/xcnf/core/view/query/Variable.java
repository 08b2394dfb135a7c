package xcnf.core.view.query;

/**
 * A variable usable as ${name} in a view query.
 */
public interface Variable {

    /**
     * @return the placeholder name, e.g. {@code xcnf.LINK_CONDITION}
     */
    String getName();

    /**
     * The Java type of the value, e.g. Condition or Integer.
     */
    Class<?> getType();

    /**
     * @return the SQL expression giving the default value, may be null
     */
    String getDefault();
}
