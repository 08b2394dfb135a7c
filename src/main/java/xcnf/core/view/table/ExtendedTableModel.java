package xcnf.core.view.table;

import javax.swing.table.TableModel;

/**
 * A table model whose columns can be found by name.
 */
public interface ExtendedTableModel extends TableModel {

  /**
   * @return the index of the named column, -1 if there is none
   */
  int findColumn(String columnName);
}
