/*
 * Builds single-comparison SQL conditions that have one JDBC placeholder, pairing the text
 * "expression operator ?" with the one value bound to it. Each public factory picks an operator
 * and goes through of to the private constructor, so the SQL string is fixed at creation and never
 * changes. Equality and hashing use the generated SQL and the binding, so two terms over the same
 * expression and operator with equal values compare equal.
 */
package xcnf.core.view.query;

import com.google.common.base.MoreObjects;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Objects;

public final class PreparedTerm implements Condition {

  /**
   * Maps each comparison kind to the SQL operator text placed between the expression and the
   * placeholder.
   */
  private enum Operand {
    EQUAL_TO("="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL_TO("<="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL_TO(">=");

    final String sqlOperand;

    Operand(final String sqlOperand) {
      this.sqlOperand = sqlOperand;
    }

    public String getOperand() {
      return sqlOperand;
    }
  }

  private final String sql;
  private final Object binding;

  private PreparedTerm(@Nonnull String expression, Object binding, @Nonnull Operand operand) {
    // No spaces are added, so equalTo("a.ID", 5) yields "a.ID=?" and lessThanOrEqualTo("a.ID", 5)
    // yields "a.ID<=?".
    this.sql = "%s%s?".formatted(expression, operand.getOperand());
    this.binding = binding;
  }

  public static Condition equalTo(
      @Nonnull String expression,
      @Nonnull Object binding) {
    return of(expression, binding, Operand.EQUAL_TO);
  }

  public static Condition lessThan(
      @Nonnull String expression,
      @Nonnull Object binding) {
    return of(expression, binding, Operand.LESS_THAN);
  }

  public static Condition lessThanOrEqualTo(
      @Nonnull String expression,
      @Nonnull Object binding) {
    return of(expression, binding, Operand.LESS_THAN_OR_EQUAL_TO);
  }

  public static Condition greaterThan(
      @Nonnull String expression,
      @Nonnull Object binding) {
    return of(expression, binding, Operand.GREATER_THAN);
  }

  public static Condition greaterThanOrEqualTo(
      @Nonnull String expression,
      @Nonnull Object binding) {
    return of(expression, binding, Operand.GREATER_THAN_OR_EQUAL_TO);
  }

  private static Condition of(
      @Nonnull String expression,
      @Nonnull Object binding,
      @Nonnull Operand operand) {
    return new PreparedTerm(expression, binding, operand);
  }

  @Override
  public final String getSQL() {
    return sql;
  }

  @Override
  public final List<Object> getBindings() {
    // List.of rejects null, so a null binding fails here with a NullPointerException rather than
    // at construction.
    return List.of(binding);
  }

  @Override
  public final boolean isSingleTerm() {
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        sql,
        binding);
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    } else if (other == null || other.getClass() != getClass()) {
      return false;
    } else {
      final PreparedTerm that = (PreparedTerm) other;
      // Comparing sql covers both the expression and the operator, because both are part of that
      // one string.
      return this.sql.equals(that.sql) && this.binding.equals(that.binding);
    }
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sql", sql)
        .add("binding", binding)
        .toString();
  }
}
