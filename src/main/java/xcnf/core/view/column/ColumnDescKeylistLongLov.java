/*
 * Keylist column for Long keys that uses a LovField as its data field and, for selection, an
 * editor that a new KeylistEditor builds from the keylist's name.
 */
package xcnf.core.view.column;

import xcnf.core.keylist.KeylistEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;

public class ColumnDescKeylistLongLov extends ColumnDescKeylistLong {

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

  @Override
  public Editor<? extends KeylistField> getSelectEditor() {
    return new KeylistEditor<>().getSelectEditor(getViewContext(), getKeylist().getKeylistName());
  }
}
