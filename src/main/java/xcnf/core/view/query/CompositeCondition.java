package xcnf.core.view.query;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * A simple value class providing the functionality to combine two or more conditions.
 *
 */
public final class CompositeCondition implements Condition {

    /**
     * Every nested condition with the same operand is flattened into this list.
     */
    private final Operand operand;

    private final List<Condition> conditions = new ArrayList<>();

    /**
     * Create a composite having the given operand for two given conditions.
     *
     * @param operator
     *            - and/or.
     * @param left
     *            - left hand side condition.
     * @param right
     *            - right hand side condition.
     */
    private CompositeCondition(final Operand operator, final Condition left, final Condition right) {

        operand = Objects.requireNonNull(operator);

        add(left);
        add(right);
    }

    /**
     * Create composite having the same operand for <em>n</em> conditions.
     *
     * @param operator
     *            - supported operator.
     * @param conditions
     *            - conditions.
     * @return condition - composed composite condition
     */
    public static Condition of(final Operand operator, final Condition... conditions) {

        final Condition condition;

        switch (conditions.length) {
        case 0:
            condition = Condition.of();
            break;
        case 1:
            // A single null condition becomes the void condition.
            condition = Objects.requireNonNullElseGet(conditions[0], Condition::of);
            break;
        case 2:
            condition = of(operator, conditions[0], conditions[1]);
            break;
        default:
            condition = of(operator, Arrays.asList(conditions));
            break;
        }

        return condition;
    }

    /**
     * Create composite having the same operand for <em>n</em> conditions.
     *
     * @param operator
     *            - supported operator.
     * @param conditions
     *            - conditions.
     * @return condition - composed composite condition
     */
    public static Condition of(final Operand operator, final Collection<? extends Condition> conditions) {

        if (conditions.isEmpty()) {
            return Condition.of();
        }
        CompositeCondition composite = null;
        // The void condition marks that no usable condition has been seen yet.
        var first = Condition.of();

        for (final Condition condition : conditions) {
            // void conditions are ignored
            if (Condition.of().equals(condition)) {
                continue;
            }
            if (Condition.of().equals(first)) {
                // no non-void condition has been taken yet
                first = Objects.requireNonNullElseGet(condition, Condition::of);

                continue;
            }
            if (composite == null) {
                composite = new CompositeCondition(operator, first, condition);
            } else {
                composite.add(condition);
            }
        }

        // A single usable condition is returned as is, without a wrapper.
        return composite == null ? first : composite;
    }

    /**
     * Create composite having the same operand for two given conditions.
     *
     * @param operator
     *            - and/or.
     * @param left
     *            - left hand side condition.
     * @param right
     *            - right hand side condition.
     * @return condition - composed composite condition
     */
    public static Condition of(final Operand operator, final Condition left, final Condition right) {

        // A void or null side is dropped, so of(AND, void, a) returns a itself.
        if (Condition.of().equals(Objects.requireNonNullElseGet(left, Condition::of))) {
            return Objects.requireNonNullElseGet(right, Condition::of);
        }
        if (Condition.of().equals(Objects.requireNonNullElseGet(right, Condition::of))) {
            return Objects.requireNonNullElseGet(left, Condition::of);
        }

        return new CompositeCondition(operator, left, right);
    }

    private final void add(final Condition condition) {

        // Merges same-operand children, so (a AND b) AND c becomes one list [a, b, c].
        if (condition instanceof CompositeCondition compositeCondition && operand == compositeCondition.operand) {
            conditions.addAll(compositeCondition.conditions);
        } else {
            conditions.add(condition);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL() {

        // Each operator starts on a new line, so a trailing line comment in one part cannot
        // swallow the next operator.
        final String commentSaveOperatorSQL = "\n" + operand.toSQL() + ' ';
        // OR terms are enclosed in parentheses so they keep their grouping under a surrounding
        // AND; AND terms wrap each part that is not a single term.
        final Collector<CharSequence, ?, String> collector = operand == Operand.AND
                ? Collectors.joining(commentSaveOperatorSQL)
                : Collectors.joining(commentSaveOperatorSQL, "(", ")");

        return conditions.stream()
                .map(part -> operand != Operand.AND || part.isSingleTerm() ? part.getSQL() : "(" + part.getSQL() + "\n)")
                .collect(collector);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> getBindings() {

        // Bindings follow the order of the joined parts, matching the placeholders in the SQL.
        return conditions.stream().map(QueryPart::getBindings).flatMap(Collection::stream).toList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSingleTerm() {

        return false;
    }

    /**
     * Consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        return Objects.hash(operand, conditions);
    }

    /**
     * Two composite conditions are equal iff they have the same operand and the same list of sub-conditions.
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

        final var that = (CompositeCondition) other;
        return Objects.equals(this.operand, that.operand)
                && Objects.equals(this.conditions, that.conditions);
    }

    /**
     * Method overriden to provide more readable debug output of instance attributes.
     */
    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("operand", this.operand)
                .add("conditions", this.conditions)
                .toString();
    }
}
