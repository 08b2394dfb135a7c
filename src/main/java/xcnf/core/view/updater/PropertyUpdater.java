/*
 * Splits the VALUE column of each new row, or of each row whose VALUE changed, into 4000-character
 * pieces stored in the columns from V1 up to V5.
 */
package xcnf.core.view.updater;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** Updates VX columns */
public final class PropertyUpdater extends ConfigurableUpdaterAdapter {

  private static final int VX_COLUMN_SIZE = 4000;

  @Override
  public void updateBeforeStore(final ViewModel model) throws UpdaterException {
    int rows = model.getRowCount();
    int valueIndex = model.findColumn("VALUE");
    for (int i = 0; i < rows; i++) {
      if (model.isNew(i)) {
        update(model, i);
      } else if (model.isModified(i, valueIndex)) {
        update(model, i);
      }
    }
  }

  private static void update(final ViewModel model, int row) {
    // Feststellen, wie viele VX-Spalten im Model enthalten sind
    int v5Index = model.findColumn("V5");
    int column;
    // Columns from V1 to V5 are cleared by index range, which relies on them having consecutive
    // indices.
    for (column = model.findColumn("V1"); column <= v5Index; column++) {
      model.setValueAt(null, row, column);
    }
    String value = ViewModels.getValueAt(model, row, "VALUE", String.class);
    if (value == null) {
      return;
    }
    column = model.findColumn("V1");
    // Full chunks go to successive columns and the remainder to the column where the loop stops; a
    // 9000-character value gives 4000 in V1, 4000 in V2 and 1000 in V3.
    while (value.length() > VX_COLUMN_SIZE) {
      model.setValueAt(value.substring(0, VX_COLUMN_SIZE), row, column);
      value = value.substring(VX_COLUMN_SIZE);
      if (++column >= v5Index) {
        break;
      }
    }
    model.setValueAt(value, row, column);
  }
}
