/*
 * Generic keylist LovField column whose select field is a LovSelField in multiple-edit and select
 * mode, with the select editor built by ColumnDescs from the view model, editor params and column
 * index.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.LovSelField;

public final class ColumnDescKeylistLovSel<K, V> extends ColumnDescKeylistLov<K, V> {
  
  @Override
  public LovSelField createSelectField() {
    LovSelField lovSelField = new LovSelField();
    lovSelField.setMultipleEdit(true);
    lovSelField.setSelectMode(true);
    return lovSelField;
  }

  @Override
  public Editor getSelectEditor() {
    return ColumnDescs.createLovOrSelectEditor(getViewModel(), editorFactoryParams, columnIndex);
  }
  
}
