package xcnf.core.view.column.field;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import xcnf.core.keylist.KeylistEditor;
import xcnf.core.swing.XJTextField;
import xcnf.core.view.column.ColumnDescLovText;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * LovField implementation with an inner text/edit component.
 */
public final class LovTextField extends LovField {
    
    private static final long          serialVersionUID = 1L;
    
    private Editor<?>                  lovEditor;
    
    private EditField editField;
    
    /**
     * Gets the LOV editor.
     * 
     * @return the LOV editor
     */
    private Editor<?> getLovEditor() {
        
        if (this.lovEditor == null) {
            // The edit descriptor is assumed to be a ColumnDescLovText; any other descriptor makes
            // this cast fail. The editor is looked up once and cached for the life of the field.
            final ColumnDescLovText columnDesc = (ColumnDescLovText) this.getDataModel().getEditDesc(this.myColumn);
            this.lovEditor = columnDesc.getLovEditor();
        }
        
        return this.lovEditor;
    }
    
    /**
     * Creates the inner text field.
     * 
     * @return the inner text field component
     */
    @Override
    protected XJTextField createTextField() {
        // The inner edit field is kept so that later model, mode and value calls can be forwarded
        // to it; those calls assume this method has already run.
        this.editField = new EditField();
        return this.editField.getComponent();
    }
    
    /**
     * Creates the listener for the arrow button, which opens the LOV.
     */
    @Override
    protected ActionListener makeArrowActionListener() {
        return (ActionEvent evt) -> {
            // The editor is reset to null when editing stops or is canceled, so it has to be set
            // again before every open.
            LovTextField.this.myEditor = this.getLovEditor();
            this.openLov();
        };
    }
    
    /**
     * Processes keys while focus is inside this editor.
     * @param keyEvent the key input to process
     */
    @Override
    protected void processKey(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
        case KeyEvent.VK_RIGHT:
        case KeyEvent.VK_DOWN:
            // Consuming the event keeps right and down from also moving the caret or the table
            // selection once the LOV opens.
            keyEvent.consume();
            LovTextField.this.myEditor = this.getLovEditor();
            this.openLov();
            break;
        default:
            break;
        }
    }
    
    /**
     * Called when the data model is set; forwards it to the editor component.
     * @see LovField#setModel(xcnf.core.view.table.DataModel, int)
     */
    @Override
    public void setModel(final DataModel dataModel, final int column) {
        // The inner field gets the model before the superclass, so it is already bound when the
        // superclass reacts to the new model.
        this.editField.setModel(dataModel, column);
        super.setModel(dataModel, column);
    }
    
    /**
     * Called when the select dialog panel is set.
     * @see LovField#setSelectDialogPanel(xcnf.core.view.select.SelectDialogPanel)
     */
    @Override
    public void setSelectDialogPanel(final SelectDialogPanel pPanel) {
        // The panel only goes to the inner field; the superclass is not told about it here.
        this.editField.setSelectDialogPanel(pPanel);
    }

    /**
     * @see LovField#setSelectMode(boolean)
     */
    @Override
    public void setSelectMode(final boolean pSelectMode) {
        this.editField.setSelectMode(pSelectMode);
        super.setSelectMode(pSelectMode);
    }

    /**
     * @see LovField#setColor(java.awt.Color)
     */
    @Override
    public void setColor(final Color pColor) {
        this.editField.setColor(pColor);
    }

    /**
     * @see javax.swing.JComponent#setBackground(java.awt.Color)
     */
    @Override
    public void setBackground(final Color pColor) {
        // The superclass constructor can call this before the text field exists, so a null text
        // field is skipped.
        if (this.getTextField() != null) {
            this.getTextField().setBackground(pColor);
        }
    }

    /**
     * @see LovField#setBg(java.awt.Color)
     */
    @Override
    public void setBg(final Color pBg) {
        if (this.getTextField() != null) {
            this.getTextField().setBackground(pBg);
        }
    }

    /**
     * @see LovField#setEditColor(java.awt.Color)
     */
    @Override
    public void setEditColor(final Color pEditColor) {
        this.editField.setEditColor(pEditColor);
    }

    /**
     * @see LovField#loadValue(int)
     */
    @Override
    public void loadValue(final int pRow) {
        // A running edit keeps its typed text; only the row and the arrow button state are
        // refreshed.
        if (!this.editField.isEditing()) {
            this.editField.loadValue(pRow);
        }
        this.myRow = pRow;

        final boolean editable = this.getDataModel().isCellEditable(pRow, this.myColumn);

        // The arrow button follows cell editability, so read-only cells cannot open the LOV.
        this.getArrowButton().setEnabled(editable);
    }

    /**
     * @see LovField#isEditable()
     */
    @Override
    public boolean isEditable() {
        return this.editField.isEditable();
    }

    /**
     * @see LovField#isEmpty(int)
     */
    @Override
    public boolean isEmpty(final int pRow) {
        return this.editField.isEmpty(pRow);
    }

    /**
     * @see LovField#clearValue()
     */
    @Override
    public void clearValue() {
        this.editField.clearValue();
    }

    /**
     * @see LovField#setEditor(xcnf.core.view.column.editor.Editor)
     */
    @Override
    public void setEditor(final Editor<?> pEditor) {
        this.editField.setEditor(pEditor);
        super.setEditor(pEditor);
    }

    /**
     * @see LovField#setMode(boolean, boolean, xcnf.core.view.column.Modifier)
     */
    @Override
    public void setMode(final boolean pActive, final boolean pReadOnly, final Modifier pModifier) {
        this.editField.setMode(pActive, pReadOnly, pModifier);
        super.setMode(pActive, pReadOnly, pModifier);
    }

    /**
     * @see LovField#setMultipleEdit(boolean)
     */
    @Override
    public void setMultipleEdit(final boolean pMEdit) {
        this.editField.setMultipleEdit(pMEdit);
        super.setMultipleEdit(pMEdit);
    }
    
    /**
     * Opens the LOV editor for the current cell.
     */
    private void openLov() {

        // No editor? Skip action.
        if (this.myEditor == null) {
            return;
        }

        // Collect required vars
        final javax.swing.JTextField textField = this.getTextField();
        final DataModel dataModel = this.getDataModel();

        // Is textField enabled and cell editable?
        if (!textField.isEnabled() || !dataModel.isCellEditable(this.myRow, this.myColumn)) {
            return;
        }
        // A second open while editing is ignored. If another editor refuses to stop, the LOV stays
        // closed.
        if (this.isEditing || !EditorControl.stopEditing()) {
            return;
        }

        // Row and column valid?
        if ((this.myRow == -1) || (this.myColumn == -1)) {
            return;
        }

        // Set color and start editing
        this.isEditing = true;
        // The edit color is set before doEdit so the field is already marked as editing while the
        // LOV is shown.
        textField.setBackground(this.myEditColor);
        
        // A keylist editor is flagged as opened by an explicit user action.
        if (this.myEditor instanceof KeylistEditor<?> e) {
            e.setClicked(true);
        }

        this.doEdit();
    }

    /**
     * @see LovField#editingCanceledHook()
     */
    @Override
    protected void editingCanceledHook() {
        // Clearing the editor means the next open has to look it up again.
        this.myEditor = null;
    }

    /**
     * @see LovField#editingStoppedHook()
     */
    @Override
    protected void editingStoppedHook() {
        this.myEditor = null;
    }

    /**
     * Requests the edit focus for the inner edit field.
     */
    @Override
    public void setFocus() {
        MaskField.requestEditFocusFor(this.editField.getComponent());
    }

    @Override
    public void focusGained(final FocusEvent pFe) {
        // Nothing
    }

    @Override
    public void focusLost(final FocusEvent pFe) {
        // Nothing
    }
}
