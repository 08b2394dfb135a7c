package xcnf.core.view.column;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.RoundedDoubleRenderer;

/**
 * double with certain decimals during output...
 *
 */
public final class ColumnDescRoundedDouble extends ColumnDescDouble {

  /**
   * Clears any renderer the parent may have set, so a rounded renderer is created later.
   */
  public ColumnDescRoundedDouble() {
    // start without renderer; parseParams or getRenderer creates it
    setCellRenderer(null);
  }

  @Override
  public void parseParams() {
    var params = parseClasses();
    if (params != null) {
      setCellRenderer(new RoundedDoubleRenderer(params));
    }
  }

  /**
   * Fallback when parseParams found no parameters: the renderer is built from the raw typeParams.
   */
  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new RoundedDoubleRenderer(typeParams));
    }
    return getCellRenderer();
  }

}
