/*
 * Turns view SQL that contains ${...} placeholders into a ViewQuery. Each entry point builds a
 * composite map of variable and property resolvers. PropertyUtils.replaceProperties then
 * substitutes the placeholders through QueryPlaceholderResolver, and function resolution runs on
 * the result when the FUNCTION annotation is present. The final binding list is the caller's
 * bindings followed by those gathered during substitution.
 */
package xcnf.core.view.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import xcnf.auth.util.PlaceholderResolver;
import xcnf.auth.util.PropertyUtils;
import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFProperties;
import xcnf.core.util.CompositeMap;
import xcnf.core.view.model.ViewModel;

public final class ViewQueries {

  private ViewQueries() {
  }

  public static ViewQuery resolveQueryParameters(final ViewModel viewModel, final String sql, final Object... bindings) {
    // The resolver gathers bindings while replaceProperties runs, so its bindings are read only
    // after the substitution has finished.
    final QueryPlaceholderResolver resolver = new QueryPlaceholderResolver(newQueryPropertMapOf(viewModel));
    final String resolvedSQL = PropertyUtils.replaceProperties(sql, resolver);
    return ViewQuery.of(
        evaluateFunctions(resolvedSQL, viewModel),
        Stream.concat(
            Arrays.stream(bindings),
            resolver.getBindings().stream())
            .toArray());
  }

  public static ViewQuery resolveQueryParameters(
      final ViewContext viewContext,
      final List<Annotation> annotations,
      final String sql,
      final Object... bindings) {
    // This variant has no view model, so colon-prefixed special keys resolve to "1=1".
    final QueryPlaceholderResolver resolver = new QueryPlaceholderResolver(
        newQueryPropertMapOf(annotations, Objects.requireNonNull(viewContext).getInstance(XCNFProperties.class)));
    final String resolvedSQL = PropertyUtils.replaceProperties(sql, resolver);
    return ViewQuery.of(
        evaluateFunctions(resolvedSQL, viewContext, annotations),
        Stream.concat(
            Arrays.stream(bindings),
            resolver.getBindings().stream())
            .toArray());
  }

  /**
   * Function resolution works on the SQL after placeholder substitution.
   */
  private static String evaluateFunctions(final String query, final ViewModel viewModel) {
    return Annotations.isAnnotated(
        Annotation.Type.FUNCTION,
        viewModel.getViewDesc().getAnnotations()) ?
        FunctionResolver.of(viewModel).resolve(query) : query;
  }

  private static String evaluateFunctions(
      final String query,
      final ViewContext viewContext,
      final List<Annotation> annotations) {
    return Annotations.isAnnotated(
        Annotation.Type.FUNCTION,
        annotations) ?
        FunctionResolver.of(viewContext, annotations).resolve(query) : query;
  }

  private static Map<Object, Object> newQueryPropertMapOf(final ViewModel viewModel) {
    return new CompositeMap<>(
        VariableResolver.of(viewModel),
        PropertyResolver.of(viewModel));
  }

  private static Map<Object, Object> newQueryPropertMapOf(
      final List<Annotation> annotations,
      final XCNFProperties properties) {
    return new CompositeMap<>(
        VariableResolver.of(annotations),
        PropertyResolver.of(properties));
  }

  /**
   * Adapts the query map to PlaceholderResolver and collects the bindings of every QueryPart value
   * it substitutes, so one instance serves one resolution.
   */
  private static class QueryPlaceholderResolver implements PlaceholderResolver {

    private final Map<Object, Object> properties;
    private final List<Object> bindings = new ArrayList<>();

    QueryPlaceholderResolver(final Map<Object, Object> properties) {
      // The read-only wrapper keeps lookups from changing the composite map.
      this.properties = Collections.unmodifiableMap(properties);
    }

    public final List<Object> getBindings() {
      return Collections.unmodifiableList(bindings);
    }

    @Override
    public String resolvePlaceholder(final String placeholderName) {
      final Object resolvedValue = properties.get(placeholderName);
      // case null is needed because a pattern switch otherwise throws NullPointerException on a
      // null value; the null is passed back to replaceProperties.
      return switch (resolvedValue) {
        case null -> null;
        case String resolvedStringValue -> resolvedStringValue;
        // A QueryPart's SQL is inlined and its bindings are recorded in call order; for example, a
        // part "a.ID=?" bound to 5 appends 5.
        case QueryPart part -> {
          bindings.addAll(part.getBindings());
          yield part.getSQL();
        }
        // Other values, such as numbers, are inlined as text via String.valueOf.
        default -> String.valueOf(resolvedValue);
      };
    }
  }
}
