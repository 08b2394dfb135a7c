/*
 * Multi-line variant of the overlayable text editor, configured with a visible line count (1 to
 * 100, default 10) and a wrap flag. Normal editors get an OverlayableTextAreaField built from
 * these settings. The select editor is a single-line editor created with trimming off and no
 * factory parameters. When a mask field exists, keys go to a handler that turns Tab and Shift+Tab
 * into focus moves and Shift+Enter into finishing the edit.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorInt;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.OverlayableTextAreaField;
import xcnf.core.view.column.field.OverlayableTextComponentField;

@Published
public final class OverlayableTextAreaEditor extends OverlayableTextEditor {

  @ConfigurableField(editor = EditorInt.class, label = "Zeilenanzahl", description = "Anzahl angezeigter Zeilen im Editor.")
  @EditorInt.EdOptsInt(min = 1, max = 100, dflt = 10)
  private int lines;

  @ConfigurableField(editor = EditorBoolean.class, optional = true, label = "Umbrechen", description = "Zeilen in der Anzeige werden automatisch umgebrochen.")
  @EditorBoolean.EdOptsBool
  private boolean wrap;

  @Override
  public OverlayableTextAreaEditor.Editor getEditor(final ViewContext ctx, final EditDesc editDesc) {
    return Editors.initalizeEditor(ctx, new OverlayableTextAreaEditor.Editor(editDesc), editDesc.editorFactoryParams);
  }

  @Override
  public OverlayableTextEditor.Editor getSelectEditor(final ViewContext ctx, final EditDesc editDesc) {
    return Editors.initalizeEditor(ctx, new OverlayableTextEditor.Editor(editDesc, false), null);
  }

  public final class Editor extends OverlayableTextEditor.Editor {

    private static final long serialVersionUID = 1L;
    private final KeyListener textAreaKeyHandler;

    public Editor(final EditDesc editDesc) {
      super(editDesc);
      this.textAreaKeyHandler = new KeyPressHandler(this);
    }

    @Override
    protected boolean isAppendEnabled() {
      // Unlike the parent, appending is allowed while the option is unset; only an explicit false
      // turns it off.
      return (OverlayableTextAreaEditor.this.append == null) || OverlayableTextAreaEditor.this.append;
    }

    @Override
    protected boolean isTrim() {
      // In multiple-edit mode the text is never trimmed, whatever the trim option says.
      return super.isTrim() && !this.isMultipleEditMode;
    }

    @Override
    public OverlayableTextComponentField<?> newDataField() {
      final OverlayableTextAreaField maskField = new OverlayableTextAreaField(OverlayableTextAreaEditor.this.lines, OverlayableTextAreaEditor.this.wrap, isAppendEnabled());
      maskField.init();
      return maskField;
    }

    @Override
    protected KeyListener getKeyListener() {
      // Without a mask field, the inherited listener is used instead of the Tab and Shift+Enter
      // handler.
      return getMaskField() == null ? super.getKeyListener() : this.textAreaKeyHandler;
    }

    @Override
    public void startCellEditing() {
      this.editorField.requestFocusInWindow();
    }

  }

  private static final class KeyPressHandler extends KeyAdapter {

    private final OverlayableTextAreaEditor.Editor editor;

    public KeyPressHandler(final OverlayableTextAreaEditor.Editor editor) {
      this.editor = editor;
    }

    @Override
    public void keyPressed(final KeyEvent event) {
      // Tab is consumed so that no tab character reaches the text area; focus moves forward, or
      // backward with Shift.
      if (event.getKeyChar() == '\t') {
        event.consume();
        if (event.isShiftDown()) {
          this.editor.getEditorComponent().transferFocusBackward();
        } else {
          this.editor.getEditorComponent().transferFocus();
        }
      } else if (event.getKeyCode() == KeyEvent.VK_ENTER && event.isShiftDown()) {
        event.consume();
        this.editor.stopCellEditing();
        if (this.editor.getEditorComponent() != null) {
          this.editor.getEditorComponent().transferFocusUpCycle();
        }
      }
    }

  }

}
