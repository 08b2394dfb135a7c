package xcnf.core.view.column.field;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;

import xcnf.core.keylist.KeylistEditor;
import xcnf.core.view.column.editor.EditorControl;

/**
 * <p>
 * LovField that opens its editor on every mouse release.
 *
 *
 */
public final class LovSelField extends LovField {

    /**
     * Serial version UID for serialization.
     *
     * @see Serializable
     */
    private static final long serialVersionUID = 1L;

    @Override
    public void mouseReleased(MouseEvent event) {
        // Unlike the base class, no editOnClick or CTRL check, so every release opens the editor.
        if (myEditor == null) {
            return;
        }
        if (getTextField().isEnabled() && getDataModel().isCellEditable(myRow, getColumn())) {
            if (isEditing || !EditorControl.stopEditing()) {
                return;
            }
            if (myRow != -1 && getColumn() != -1) {
                isEditing = true;
                getTextField().setBackground(myEditColor);
                if (myEditor instanceof KeylistEditor<?>) {
                    ((KeylistEditor<?>) myEditor).setClicked(myClicked);
                }
                doEdit();
            }
        }
    }

    /**
     * Show the edit color while keeping the text read-only.
     */
    @Override
    public void focusGained(FocusEvent event) {
        if (myEditor == null) {
            return;
        }
        getTextField().setEditable(false);
        getTextField().setBackground(myEditColor);
    }

    @Override
    public void focusLost(FocusEvent event) {
        if (myEditor == null) {
            return;
        }
        setBackgroundForValue(getDataModel().getValueAt(myRow, myColumn));
        // The mask color replaces the background that setBackgroundForValue just chose for the
        // text field.
        getTextField().setBackground(getDataModel().getMaskColor(myRow, getColumn()));
    }

    /**
     * Stop edition of selected field : remove this listener from the editor, put {@link #myEditColor} as background
     * color and reload value.
     */
    private void endEditing() {
        // Neither stop nor cancel writes the editor value to the model here; the value is only
        // reloaded.
        myEditor.removeCellEditorListener(this);
        getTextField().setBackground(myEditColor);
        isEditing = false;
        loadValue(myRow);
    }

    @Override
    public void editingCanceled(ChangeEvent event) {
        endEditing();
    }

    @Override
    public void editingStopped(ChangeEvent event) {
        endEditing();
    }
}
