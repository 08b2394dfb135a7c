/*
 * Maps between view annotations and the ${xcnf.<basename>} variables that can appear in view SQL.
 * Three NO_* annotation types each name a variable, formed by dropping the "NO_" prefix, and
 * basenameOf turns a full placeholder back into its basename. It also builds the name-keyed
 * variable map for a set of annotations, and that map always includes the row-limit variable.
 */
package xcnf.core.view.query;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;

public final class Variables {

  /**
   * Matches a whole placeholder such as "${xcnf.ROWNUM_LIMIT}" and captures "ROWNUM_LIMIT" in
   * group 1. The basename may contain only word characters.
   */
  private static final String VARIABLE_REGEX = "\\$\\{%s(\\w+)\\}".formatted("xcnf.");
  private static final Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_REGEX);
  private static final int VARIABLE_PATTERN_BASENAME_GROUP = 1;

  private Variables() {
  }

  public static String basenameOf(final String variable) {
    final Matcher basenameMatcher = VARIABLE_PATTERN.matcher(variable);
    // matches needs the entire string to be the placeholder, so any text around it makes the call
    // throw.
    if (basenameMatcher.matches()) {
      return basenameMatcher.group(VARIABLE_PATTERN_BASENAME_GROUP);
    } else {
      throw new IllegalArgumentException("Not a ${%s<basename>}-style variable: %s".formatted("xcnf.", variable));
    }
  }

  public static String variableNameOf(final Annotation.Type type) {
    final Optional<String> basename = variableBasenameOf(type);
    if (!basename.isPresent()) {
      // Annotation types without a variable name, PARAMETER among them, yield null rather than an
      // empty value.
      return null;
    }
    return variableNameOf(basename.get());
  }

  static Optional<String> variableBasenameOf(final Annotation.Type type) {
    return switch (type) {
      case NO_ROWNUM_LIMIT, NO_LINK_CONDITION, NO_ADDITIONAL_WHERE_CONDITIONS -> {
        // Strips the "NO_" prefix, so NO_LINK_CONDITION gives "LINK_CONDITION" and the variable
        // "${xcnf.LINK_CONDITION}".
        yield Optional.of(type.name().substring("NO_".length()));
      }
      default -> Optional.empty();
    };
  }

  private static String variableNameOf(final String internalName) {
    return new StringBuilder()
        .append('$')
        .append('{')
        .append("xcnf.")
        .append(internalName)
        .append('}')
        .toString();
  }

  /**
   * Unlike variableBasenameOf, this also turns PARAMETER annotations into a variable built from
   * the annotation itself. Other types produce none.
   */
  private static Optional<AbstractVariable> variableOf(final Annotation annotation) {
    return switch (annotation.getType()) {
      case NO_ROWNUM_LIMIT -> Optional.of(new RownumLimitVariable());
      case NO_LINK_CONDITION -> Optional.of(new LinkConditionVariable());
      case NO_ADDITIONAL_WHERE_CONDITIONS -> Optional.of(new AdditionalWhereConditionsVariable());
      case PARAMETER -> Optional.of(new ParameterVariable((ParameterAnnotation) annotation));
      default -> Optional.empty();
    };
  }

  @Deprecated
  public static Object evaluateDefaultValue(
      final ViewContext ctx,
      final Variable variable) throws SQLException {
    // The default expression is evaluated by selecting it from dual. The result is read as the
    // variable's declared type, or as Object for any other type.
    final String sql = "select " + variable.getDefault() + " from dual";
    if (String.class.equals(variable.getType())) {
      return SqlExecutor.selectSingleValue(ctx, sql, String.class);
    } else if (Integer.class.equals(variable.getType())) {
      return SqlExecutor.selectSingleValue(ctx, sql, Integer.class);
    } else if (Long.class.equals(variable.getType())) {
      return SqlExecutor.selectSingleValue(ctx, sql, Long.class);
    } else if (Date.class.equals(variable.getType())) {
      return SqlExecutor.selectSingleValue(ctx, sql, Date.class);
    } else {
      return SqlExecutor.selectSingleValue(ctx, sql, Object.class);
    }
  }

  @Nonnull
  public static Map<String, Variable> variableMapOf(@Nonnull final Collection<Annotation> annotations) {

    // Collectors.toMap throws IllegalStateException if two annotations produce variables with the
    // same name.
    final Map<String, Variable> variableMap = annotations
        .stream()
        .map(Variables::variableOf)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toMap(Variable::getName, java.util.function.Function.identity()));

    // put returns the previous value, so a clash with the row-limit variable's name is reported
    // only after its entry has already replaced the existing one.
    if (variableMap.put(RowLimitVariable.instance().getName(), RowLimitVariable.instance()) != null) {
      throw new IllegalStateException("Duplicate variable '%s' encountered."
          .formatted(RowLimitVariable.instance().getName()));
    }

    return variableMap;
  }
}
