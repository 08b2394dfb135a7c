/*
 * Keylist column over any key and value types that uses a LovField for data entry and gets its
 * select editor from a new KeylistEditor built for the keylist's name.
 */
package xcnf.core.view.column;

import xcnf.core.keylist.KeylistEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;

public class ColumnDescKeylistLov<K, V> extends ColumnDescKeylist<K, V> {
  public ColumnDescKeylistLov() {
    super();
  }

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

  @Override
  public Editor<? extends KeylistField> getSelectEditor() {
    return new KeylistEditor<>().getSelectEditor(getViewContext(), getKeylist().getKeylistName());
  }

}
