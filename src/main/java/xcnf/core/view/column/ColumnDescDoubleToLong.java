/*
 * Shows a double column through a DoubleToLongRenderer that getRenderer creates on first use.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.DoubleToLongRenderer;

/**
 * Fließkommatyp ohne Nachkommastellen zu einem Longobjekt formatiert.
 */
public final class ColumnDescDoubleToLong extends ColumnDescDouble {

  /**
   * Tabellenspaltendeskriptor.
   */
  public ColumnDescDoubleToLong() {
    // Clearing the renderer ensures that getRenderer installs a DoubleToLongRenderer on first use.
    setCellRenderer(null);
  }

  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new DoubleToLongRenderer());
    }

    return getCellRenderer();
  }
}
