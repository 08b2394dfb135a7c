/*
 * String column with two editors: a cached text editor built from the editor params, which also
 * serves for selection and supplies the select field, and a separately cached editor returned by
 * getLovEditor.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorFactory;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.column.field.LovTextField;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescLovText extends ColumnDescString {
  private Editor<?> myLovEditor;

  @Override
  public Editor getEditor() {
    if (editor == null) {
      editor = Editors.createTextEditor(getViewContext(), editorFactoryParams);
    }
    return editor;
  }

  /**
   * Built on first call: if editorFactoryType is set, an EditorFactory gets the column and a
   * legacy factory only the params; with no type it reuses the text editor.
   */
  public Editor getLovEditor() {
    if (myLovEditor != null) {
      return myLovEditor;
    }
    if (editorFactoryType != null) {
      LegacyEditorFactory<?, ?> editorFactoryLegacy = createEditorFactory();
      myLovEditor = editorFactoryLegacy instanceof EditorFactory<?, ?> ef ? ef.getEditor(getViewContext(), this)
          : editorFactoryLegacy.getEditor(getViewContext(), editorFactoryParams);
    } else {
      myLovEditor = getEditor();
    }
    return myLovEditor;
  }

  @Override
  public LovTextField createDataField() {
    return new LovTextField();
  }

  @Override
  public MaskField createSelectField() {
    // The select field comes from the select editor, so it matches the text editor's field type,
    // and is then put into multiple-edit and select mode.
    MaskField maskField = getSelectEditor().newDataField();
    maskField.setMultipleEdit(true);
    maskField.setSelectMode(true);
    return maskField;
  }

  @Override
  public Editor getSelectEditor() {
    return getEditor();
  }
}
