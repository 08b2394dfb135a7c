/*
 * Keylist column with generic key and value types, edited in forms through a LovField.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescTreelist<K, V> extends ColumnDescKeylist<K, V> {

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

}
