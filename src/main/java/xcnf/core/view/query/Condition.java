package xcnf.core.view.query;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SQL condition.<br>
 * 
 */
public interface Condition extends QueryPart {

    /**
     * The supported operators for conditions.
     * 
     */
    enum Operand {
        /**
         * The logical <em>and</em>
         */
        AND("and"),
        /**
         * The logical <em>or</em>.
         */
        OR("or");

        private final String sql;

        /**
         * Constructor.
         * 
         * @param sql
         *            - the command.
         */
        private Operand(final String sql) {
            this.sql = sql;
        }

        /**
         * @return SQL command.
         */
        public String toSQL() {
            return sql;
        }
    }

    /**
     * Check for single term that can be negated directly.
     *
     * @return true, if negation results into <code>NOT part</code>
     */
    boolean isSingleTerm();

    /**
     * Creates an <em>empty</em> condition.
     * 
     * @return a condition.
     */
    static Condition of() {

        // Shared instance; composites recognize it with equals and drop it.
        return VoidCondition.get();
    }

    /**
     * General condition resolved from given SQL statement and optional bindings.
     * <p>
     * <em>Note:</em> The number of bindings is not verified, nor is the number of question marks within the statement. This is the
     * responsibility of the caller.
     *
     * @param sql
     *            - SQL statement.
     * @param bindings
     *            - optional parameters.
     * @return condition
     */
    static Condition of(final String sql, final Object... bindings) {

        // Null or empty SQL gives the void condition, which composites then ignore.
        return Strings.isNullOrEmpty(sql) ? VoidCondition.get() : new ArbitraryCondition(sql, bindings);
    }

    /**
     * Negates the given condition.
     *
     * @return negated condition
     */
    default Condition negate() {

        return new Condition() {

            @Override
            public boolean isSingleTerm() {
                return Condition.this.isSingleTerm();
            }

            @Override
            public String getSQL() {
                // A single term becomes "NOT x"; anything else is wrapped, e.g. "NOT(a or b)".
                return (Condition.this.isSingleTerm() ? "NOT %s" : "NOT(%s)").formatted(Condition.this.getSQL());
            }

            @Override
            public List<Object> getBindings() {
                // Bindings are copied when they are read, so the negated condition does not share
                // a list with the original.
                return Collections.unmodifiableList(new ArrayList<>(Condition.this.getBindings()));
            }
        };
    }

}
