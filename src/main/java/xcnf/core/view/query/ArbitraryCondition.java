package xcnf.core.view.query;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * A condition given as raw SQL text and its bindings, used as is.
 */
final class ArbitraryCondition implements Condition {

    private final String sql;

    private final List<Object> bindings;

    ArbitraryCondition(final String sql, final Object... bindings) {

        // The caller keeps placeholders and bindings in step; neither is checked here.
        this.sql = Objects.requireNonNull(sql);

        // convert array into immutable list
        this.bindings = bindings.length == 0 ? Collections.emptyList() : Stream.of(bindings).toList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getSQL() {

        return sql;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<Object> getBindings() {

        return bindings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isSingleTerm() {

        // Always false, so negation always wraps the text in parentheses, because the SQL may hold
        // several terms.
        return false;
    }

    /**
     * Consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        // Equality counts the bindings in order, so the same SQL with different values gives a
        // different condition.
        return Objects.hash(sql, bindings);
    }

    /**
     * Two arbitrary conditions are equal iff they have the same SQL and the same bindings.
     */
    @Override
    public boolean equals(final Object other) {

        if (other == this) {
            return true;
        }

        if (other == null
                || other.getClass() != getClass()) {
            return false;
        }

        final var that = (ArbitraryCondition) other;
        return this.sql.equals(that.sql)
                && this.bindings.equals(that.bindings);
    }

    /**
     * Method overriden to provide more readable debug output of instance attributes.
     */
    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("sql", this.sql)
                .add("bindings", this.bindings)
                .toString();
    }
}
