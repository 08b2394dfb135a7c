/*
 * String keylist column that uses a LovField for data entry and builds its select editor with a
 * new KeylistEditor from the name of the keylist that parseParams loaded.
 */
package xcnf.core.view.column;

import xcnf.core.keylist.KeylistEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescKeylistStringLov extends ColumnDescKeylistString {
  @Override
  public MaskField createDataField() {
    return new LovField();
  }

  @Override
  public Editor<? extends KeylistField> getSelectEditor() {
    return new KeylistEditor<>().getSelectEditor(getViewContext(), myKeyList.getKeylistName());
  }
}
