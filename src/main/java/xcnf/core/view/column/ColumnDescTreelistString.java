/*
 * ColumnDescKeylistString subtype whose form data field is a LovField; nothing else is changed.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescTreelistString extends ColumnDescKeylistString {

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

}
