/*
 * Pairs a piece of SQL text with the list of bind values that belong to it.
 */
package xcnf.core.view.query;

import java.util.List;

public interface QueryPart {

  String getSQL();

  List<Object> getBindings();
}
