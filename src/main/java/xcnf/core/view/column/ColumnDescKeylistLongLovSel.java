/*
 * Makes the select field of the Long keylist LovField column a LovSelField in multiple-edit and
 * select mode, and lets ColumnDescs build the select editor from the view model, editor params and
 * column index.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.LovSelField;

public final class ColumnDescKeylistLongLovSel extends ColumnDescKeylistLongLov {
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
