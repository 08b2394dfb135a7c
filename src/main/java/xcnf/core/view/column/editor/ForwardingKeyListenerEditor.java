/*
 * Clears validation feedback on an overlayable editor when any key other than newline is pressed.
 * With a mask field, every overlay component is removed from its overlayable. Without one, the
 * plain editor component gets the edit background colour and loses its tooltip.
 */
package xcnf.core.view.column.editor;

import com.jidesoft.swing.Overlayable;

import java.awt.event.KeyEvent;

import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.ForwardingKeyListener;
import xcnf.core.view.column.field.OverlayableTextComponentField;

public abstract class ForwardingKeyListenerEditor extends ForwardingKeyListener {

  private final AbstractOverlayableEditor.Editor editor;

  protected ForwardingKeyListenerEditor(final AbstractOverlayableEditor.Editor editor) {
    this.editor = editor;
  }

  @Override
  public void keyPressed(final KeyEvent e) {

    if (e.getKeyChar() != '\n') {
      final OverlayableTextComponentField<?> maskField = (OverlayableTextComponentField<?>) this.editor.getMaskField();
      if (maskField != null) {
        final Overlayable overlayable = ((OverlayableTextComponentField<?>) this.editor.getMaskField()).getOverlayable();
        Overlayables.removeAllOverlayables(overlayable);
      } else {
        this.editor.getEditorComponent().setBackground(XCNFSettings.getInstance().getEditColor());
        this.editor.getEditorComponent().setToolTipText(null);
      }
    }
    // Every key event is forwarded after the reset, including newline, which skips the reset.
    super.keyPressed(e);
  }

}
