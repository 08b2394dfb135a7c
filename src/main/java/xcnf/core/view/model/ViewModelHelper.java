package xcnf.core.view.model;

import java.util.Arrays;
import java.util.StringJoiner;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;

/**
 * Helpers to reload rows of a view model from the database.
 */
public final class ViewModelHelper {

  private ViewModelHelper() {
  }

  /**
   * Makes the condition selecting exactly the rows of a model by their key columns, e.g.
   * {@code (T.ID=1) or (T.ID=2)}; {@code 1=0} for a model without rows.
   *
   * @throws IllegalStateException if the model has no key columns
   */
  public static String makeSelfWhereClause(ViewModel model) {
    int[] keys = model.getKeyIndizes();
    // Without key columns every row would give "()", so this fails instead.
    if (keys.length == 0) {
      throw new IllegalStateException("view " + model.getViewDesc().getViewName() + " has no key columns");
    }
    // An empty model would give an empty string; "1=0" keeps the clause valid and matches no row.
    if (model.getRowCount() == 0) {
      return "1=0";
    }
    StringJoiner rows = new StringJoiner(" or ");
    for (int row = 0; row < model.getRowCount(); row++) {
      StringJoiner terms = new StringJoiner(" and ", "(", ")");
      for (int key : keys) {
        AbstractColumnDesc columnDesc = model.getColumnDesc(key);
        Object value = model.getValueAt(row, key);
        // A null key needs "is null", since "=NULL" matches nothing in SQL; other values use their
        // column's store form.
        terms.add(ColumnDescs.columnSqlOf(columnDesc)
            + (value == null ? " is null" : "=" + columnDesc.getStoreValueFor(value)));
      }
      rows.add(terms.toString());
    }
    return rows.toString();
  }

  /**
   * Takes the values of reloaded rows into the model without events; a row no longer found by its
   * keys keeps its values.
   *
   * @param model the model to update
   * @param rows the rows of the model that were reloaded
   * @param refreshModel the reloaded rows
   */
  public static void silentUpdateModel(AbstractViewModel model, int[] rows, ViewModel refreshModel) {
    // Each reloaded row goes to the first listed model row with equal keys. A reloaded row with no
    // such model row is dropped.
    for (int refreshed = 0; refreshed < refreshModel.getRowCount(); refreshed++) {
      Object[] keys = refreshModel.getKeys(refreshed);
      for (int row : rows) {
        if (Arrays.equals(model.getKeys(row), keys)) {
          // Only columns both models have are copied, and each copied cell is marked unmodified.
          for (int column = 0; column < Math.min(model.getColumnCount(), refreshModel.getColumnCount()); column++) {
            model.setVal(refreshModel.getValueAt(refreshed, column), row, column);
            model.setModified(false, row, column);
          }
          break;
        }
      }
    }
  }
}
