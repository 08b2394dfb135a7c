package xcnf.core.view.model.initalizer;

/**
 * Fills the columns of newly inserted rows with their initial values.
 */
public interface RowInitializer {

  /**
   * Leaves the given columns out of the initialisation, e.g. while pasting into them.
   */
  void setExcludeColumns(int... columns);
}
