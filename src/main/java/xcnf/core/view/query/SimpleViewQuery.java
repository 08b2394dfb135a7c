/*
 * Holds an SQL string and its ordered bindings as a ViewQuery, copying both at construction from a
 * QueryPart or from raw arguments. Callers receive a read-only view of the bindings list.
 */
package xcnf.core.view.query;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public final class SimpleViewQuery implements ViewQuery {

  private final StringBuilder sql;
  private final List<Object> bindings = new ArrayList<>();

  public SimpleViewQuery(final QueryPart part) {
    this(part.getSQL(), part.getBindings().toArray());
  }

  SimpleViewQuery(final String sql, final Object... bindings) {
    this.sql = new StringBuilder(sql);
    // Each vararg element becomes one binding, kept in the order given.
    this.bindings.addAll(Stream.of(bindings).toList());
  }

  @Override
  public String getSQL() {
    return sql.toString();
  }

  @Override
  public List<Object> getBindings() {
    return Collections.unmodifiableList(bindings);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sql", sql)
        .add("bindings", bindings)
        .toString();
  }
}
