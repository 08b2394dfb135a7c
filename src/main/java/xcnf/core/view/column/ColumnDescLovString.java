/*
 * String column whose data field is a LovField instead of the inherited one.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescLovString extends ColumnDescString {
  @Override
  public MaskField createDataField() {
    return new LovField();
  }
}
