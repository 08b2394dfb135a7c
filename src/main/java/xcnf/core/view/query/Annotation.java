package xcnf.core.view.query;

import java.util.Objects;

/**
 * An annotation of a view query, written into the query as comment {@code /*@TYPE {attributes}*}{@code /}
 * (see {@link Annotations}).
 */
public abstract class Annotation {

    public enum Type {
        /** declares a Java method callable by name */
        FUNCTION,
        /** an action performed before saving */
        BEFORE,
        /** an action performed after saving */
        AFTER,
        /** declares a query parameter */
        PARAMETER,
        /** the query places the row limit itself with ${xcnf.ROWNUM_LIMIT} */
        NO_ROWNUM_LIMIT,
        /** the query places the link condition itself with ${xcnf.LINK_CONDITION} */
        NO_LINK_CONDITION,
        /** the query places the user conditions itself with ${xcnf.ADDITIONAL_WHERE_CONDITIONS} */
        NO_ADDITIONAL_WHERE_CONDITIONS
    }

    private final Type type;

    protected Annotation(final Type type) {
        // Every annotation has a type; null throws NullPointerException here.
        this.type = Objects.requireNonNull(type);
    }

    public final Type getType() {
        return type;
    }

    /**
     * @return an annotation telling that no row limit is appended to the query
     */
    public static Annotation noRownumLimit() {
        // Adds the NO_ROWNUM_LIMIT marker without a query comment. An anonymous subclass is used
        // because the class is abstract.
        return new Annotation(Type.NO_ROWNUM_LIMIT) {
        };
    }

    @Override
    public String toString() {
        // Example: "@NO_ROWNUM_LIMIT"; attributes are not shown.
        return "@" + type;
    }
}
