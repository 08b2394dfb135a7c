/*
 * Keylist column whose form data field is a MultipleChoiceKeylistField.
 */
package xcnf.core.view.column;

import xcnf.core.view.form.pane.MaskField;

public class ColumnDescMultipleChoiceKeylist<K, V> extends ColumnDescKeylist<K, V> {

  @Override
  public MaskField createDataField() {
    return new MultipleChoiceKeylistField();
  }

}
