/*
 * Before a store, for each existing row whose SET_NAME changed, renames the set in an assignment
 * table by updating every row whose set_name equals the old name held in SET_NAME_KEY. The table
 * is chosen by the view name, and column indices are looked up on first use. Rows are refreshed
 * after commit as in RefreshUpdater.
 */
package xcnf.core.view.updater;

import java.sql.SQLException;

import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.model.ViewModel;

/**
 * Updates Kz. Ändert Set-Zuordnungen -- SET_NAME ändern bei allen Kz/ Views auf einmal verschieben
 * innerhalb der aktuellen Set
 */
public final class SetUpdater extends RefreshUpdater {

  /**
   * Stays -1 until initalizeEnviron runs on the first updateBeforeStore; the instance then keeps
   * the indices of the first model it saw.
   */
  private int setNameIndex = -1;
  private int setNameKeyIndex = -1;
  private String ztTable;

  @Override
  public void updateBeforeStore(final ViewModel model) throws UpdaterException {
    if (setNameIndex == -1) {
      initalizeEnviron(model);
    }
    try {
      int rows = model.getRowCount();
      for (int i = 0; i < rows; i++) {
        if (model.isNew(i)) {
          continue;
        }
        if (model.isModified(i, setNameIndex)) {

          Object setNameKey = model.getValueAt(i, setNameKeyIndex);
          Object setName = model.getValueAt(i, setNameIndex);

          // No rename is issued when the new name equals the key, e.g. a name changed and then
          // changed back.
          if (setNameKey.equals(setName)) {
            continue;
          }
          String sql = "update " + ztTable + " set set_name=? where set_name=?";
          SqlExecutor.executeCmd(model.getViewContext(), sql, setName, setNameKey);
        }
      }
    } catch (SQLException exc) {
      throw new UpdaterException(exc);
    }
  }

  private void initalizeEnviron(final ViewModel model) {
    setNameIndex = model.findColumn("SET_NAME");
    setNameKeyIndex = model.findColumn("SET_NAME_KEY");
    ztTable =
        "XCNF_KLSET".equals(model.getViewDesc().getViewName())
            ? "xcnf_zt_klset_kl"
            : "xcnf_zt_viewset_view";
  }
}
