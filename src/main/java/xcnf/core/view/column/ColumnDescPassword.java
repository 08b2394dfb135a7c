/*
 * String column shown through a PasswordRenderer, created on the first getRenderer call and reused
 * afterwards.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.PasswordRenderer;

/**
 * passwords maskiert darstellen...
 *
 */
public final class ColumnDescPassword extends ColumnDescString {

  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new PasswordRenderer(getViewContext()));
    }
    return getCellRenderer();
  }

}
