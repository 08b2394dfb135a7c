package xcnf.core.view.column;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.StatusRenderer;

public final class ColumnDescStatus extends ColumnDescString {

  /**
   * Renderer is created once on first use and reused.
   */
  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new StatusRenderer());
    }
    return getCellRenderer();
  }

}
