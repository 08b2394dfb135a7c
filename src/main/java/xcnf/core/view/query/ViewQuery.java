/*
 * A QueryPart used as a whole query; of creates a SimpleViewQuery.
 */
package xcnf.core.view.query;

public interface ViewQuery extends QueryPart {

  static ViewQuery of(final String sql, final Object... bindings) {
    return new SimpleViewQuery(sql, bindings);
  }
}
