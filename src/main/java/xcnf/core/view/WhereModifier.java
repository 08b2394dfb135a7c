package xcnf.core.view;

/**
 * Changes the query of a view before it is run.
 */
public interface WhereModifier {

  /**
   * @param query the query to extend
   * @param containsWhere whether the query already has a WHERE clause
   * @return whether the query has a WHERE clause afterwards
   */
  boolean modifyWhere(StringBuilder query, boolean containsWhere);
}
