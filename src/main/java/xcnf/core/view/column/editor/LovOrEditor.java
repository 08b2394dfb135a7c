/*
 * List-of-values editor whose selection-mode setup does nothing, so the panel keeps whatever
 * selection mode it already has.
 */
package xcnf.core.view.column.editor;

import xcnf.core.view.column.field.LovField;
import xcnf.core.view.panel.ViewPanel;

public final class LovOrEditor extends LovEditor<LovField> {

  private static final long serialVersionUID = 1L;

  @Override
  protected void setSelectionMode(final ViewPanel panel) {
    // do nothing
  }

}
