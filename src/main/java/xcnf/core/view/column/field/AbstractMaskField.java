/*
 * Binds one column of a DataModel to a Swing component and drives an Editor for the cell at the
 * loaded row. The lifecycle is init, which routes mouse and focus events to onMousePressed,
 * onFocusGained and onFocusLost, then setModel, setEditor and loadValue for each row. An edit
 * starts either on a mouse press, for edit-on-click editors, or on focus gain. doEdit hands the
 * cell to the editor and listens for the result. A stopped edit writes back a changed value, and a
 * cancelled edit reloads the row. The flags editing, opened and focusReleased coordinate these
 * handlers, and the X accessors treat model rows 0 to 3 as value, enabled, negated and modifier.
 */
package xcnf.core.view.column.field;

import java.awt.Color;
import java.awt.Frame;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.AbstractEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.TableModels;

abstract class AbstractMaskField implements MaskField {

    private static final Logger logger = LoggerFactory.getLogger(AbstractMaskField.class);

    /**
     * A single instance, so that the editor can remove by identity the same listener that doEdit
     * added.
     */
    private final CellEditorListener cellEditorListener = new CellEditorListener() {
        @Override
        public void editingStopped(ChangeEvent e) {
            onEditingStopped(e);
        }

        @Override
        public void editingCanceled(ChangeEvent e) {
            onEditingCanceled(e);
        }
    };
    private DataModel model;
    /**
     * -1 means no column is bound or no row is loaded, and the mouse and focus handlers bail out
     * on it.
     */
    private int columnIndex = -1;
    private int rowIndex = -1;
    private boolean selectMode;
    private boolean mutlipleEdit;
    private Editor<MaskField> editor;
    private Color editColor = XCNFSettings.getInstance().getEditColor();
    private AbstractButton button;
    /**
     * editing means an edit session is open. focusReleased makes the next focus gain be ignored
     * once. opened marks an edit started by a click, so that focus loss while the editor has focus
     * does not reload the value.
     */
    private transient boolean editing;
    private transient boolean focusReleased;
    private transient boolean opened;
    protected transient boolean initialized;

    public void init() {
        if (initialized)
            logger.warn("The mask field '{}' is initialized more than once which does not conform with the intended lifecycle.", this);
        getComponent().setToolTipText("");
        getComponent().setBackground(XCNFSettings.getInstance().getDisabledColor());
        getComponent().setEnabled(false);
        getComponent().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                AbstractMaskField.this.onMousePressed(e);
            }
        });
        getComponent().addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                AbstractMaskField.this.onFocusLost(e);
            }

            @Override
            public void focusGained(FocusEvent e) {
                AbstractMaskField.this.onFocusGained(e);
            }
        });
        initialized = true;
    }

    @Override
    public final void setModel(DataModel model, int columnIndex) {
        this.model = model;
        this.columnIndex = columnIndex;
        onSetModel(model, columnIndex);
    }

    protected void onSetModel(DataModel model, int columnIndex) {
        // nothing todo
    }

    @Override
    public final DataModel getDataModel() {
        return model;
    }

    @Override
    public final int getColumn() {
        return columnIndex;
    }

    @Override
    public final int getRow() {
        return rowIndex;
    }

    @Override
    public final void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    @Override
    public final boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public final void setEditColor(Color color) {
        editColor = color;
    }

    protected final Color getEditColor() {
        return editColor;
    }

    protected final void setOpened(boolean opened) {
        this.opened = opened;
    }

    @Override
    public void setColor(Color color) {
        getComponent().setBackground(color);
    }

    /**
     * Does nothing on an empty model. rowIndex is set before loadVal because loadVal reads it.
     * setEditable runs only when the cell's editability differs from the current state, and it
     * recolours the foreground to match. The model's foreground colour is applied only when not
     * editing, so an active edit keeps its look.
     */
    @Override
    public void loadValue(int rowIndex) {
        if (TableModels.isEmpty(model))
            return;
        JComponent maskComponent = getComponent();
        if (!maskComponent.isEnabled() && editor != null)
            maskComponent.setEnabled(true);
        boolean editable = model.isCellEditable(rowIndex, columnIndex);
        this.rowIndex = rowIndex;
        Object value = loadVal();
        updateComponent(value);
        if (isEditable() != editable) {
            setEditable(editable);
            maskComponent.setForeground(editable
                    ? XCNFSettings.getInstance().getEditableColor()
                    : XCNFSettings.getInstance().getReadonlyColor());
        }
        setBackgroundForValue(value);
        if (!editing)
            model.getForegroundColor(rowIndex, columnIndex).ifPresent(maskComponent::setForeground);
    }

    protected Object loadVal() {
        return model.getValueAt(rowIndex, columnIndex);
    }

    protected abstract void setEditable(boolean editable);

    /**
     * Resetting the row to -1 makes the focus handlers ignore the field until the next loadValue.
     */
    @Override
    public void clearValue() {
        rowIndex = -1;
        updateComponent(null);
        getComponent().setBackground(XCNFSettings.getInstance().getDisabledColor());
        getComponent().setEnabled(false);
    }

    protected abstract void updateComponent(Object value);

    @Override
    public void addMaskFieldMouseListener(MouseListener mouseListener) {
        getComponent().addMouseListener(mouseListener);
    }

    /**
     * For edit-on-click editors the field is shown as read-only, and the edit starts only when
     * onMousePressed calls doEdit.
     */
    @Override
    public void setEditor(Editor editor) {
        this.editor = editor;
        getComponent().setEnabled(true);
        if (this.editor.editOnClick(selectMode)) {
            setEditable(false);
            getComponent().setForeground(XCNFSettings.getInstance().getReadonlyColor());
        }
    }

    protected Editor<MaskField> getEditor() {
        return editor;
    }

    @Override
    public Selector getSelector() {
        return getDataModel().getEditDesc(columnIndex);
    }

    @Override
    public final void setButton(AbstractButton button) {
        this.button = button;
    }

    protected final AbstractButton getButton() {
        return button;
    }

    /**
     * The X accessors expect a select or multiple-edit model laid out by row: row 0 holds the
     * value, row 1 the enabled Boolean, row 2 the negated Boolean and row 3 the Modifier.
     */
    @Override
    public Object getXValue() {
        return getDataModel().getValueAt(0, columnIndex);
    }

    @Override
    public void setXValue(Object value) {
        getDataModel().setValueAt(value, 0, columnIndex);
    }

    @Override
    public boolean isXEnabled() {
        return (Boolean) getDataModel().getValueAt(1, columnIndex);
    }

    @Override
    public boolean isXNegated() {
        // Outside select mode the stored flag is not read and the result is false.
        return selectMode && (Boolean) getDataModel().getValueAt(2, columnIndex);
    }

    @Override
    public Modifier getXModifier() {
        return selectMode
                ? (Modifier) getDataModel().getValueAt(3, columnIndex)
                : Modifier.NONE;
    }

    /**
     * The enabled flag in row 1 is written only when a button exists and the field is in
     * multiple-edit or select mode. Writing row 0 back with its own value makes the model fire a
     * change. Negated and modifier are stored only in select mode.
     */
    @Override
    public void setMode(boolean enabled, boolean negated, Modifier modifier) {
        if (enabled) {
            setColor(XCNFSettings.getInstance().getEnabledColor());
            if (button != null && (mutlipleEdit || selectMode)) {
                getDataModel().setValueAt(Boolean.TRUE, 1, columnIndex);
                // trigger event
                Object value = getDataModel().getValueAt(0, columnIndex);
                getDataModel().setValueAt(value, 0, columnIndex);
            }
        } else {
            setColor(XCNFSettings.getInstance().getDisabledColor());
            if (button != null && (mutlipleEdit || selectMode)) {
                getDataModel().setValueAt(Boolean.FALSE, 1, columnIndex);
            }
        }
        if (selectMode) {
            getDataModel().setValueAt(negated, 2, columnIndex);
            getDataModel().setValueAt(modifier, 3, columnIndex);
        }
    }

    @Override
    public final void setMultipleEdit(boolean mutlipleEdit) {
        this.mutlipleEdit = mutlipleEdit;
    }

    protected final boolean isMultipleEdit() {
        return mutlipleEdit;
    }

    @Override
    public void setFocus() {
        MaskField.requestEditFocusFor(getComponent());
    }

    @Override
    public boolean isEditing() {
        return editing;
    }

    protected final void setEditing(boolean editing) {
        this.editing = editing;
    }

    final void setFocusReleased(boolean focusReleased) {
        this.focusReleased = focusReleased;
    }

    protected final CellEditorListener getCelleEditorListener() {
        return cellEditorListener;
    }

    /**
     * Guards run in order. Alt+Shift shows the column name and sets focusReleased so that the
     * returning focus is ignored. Another open editor must stop first. An edit starts only for an
     * enabled field with an edit-on-click editor that is not already editing and has a row and
     * column bound. opened then keeps onFocusLost from reloading during the edit.
     */
    protected void onMousePressed(MouseEvent e) {
        if (AbstractEditor.isLocked())
            return;
        // Alt+Shift click shows the internal column name
        if (e.isAltDown() && e.isShiftDown()) {
            showColumn(getDataModel(), getColumn());
            EditorControl.stopEditing();
            getComponent().transferFocusUpCycle();
            focusReleased = true;
            return;
        }
        if (!editing && !EditorControl.stopEditing())
            return;
        if (isEditable()) {
            logger.trace("requestFocus: {}", this);
            getComponent().transferFocusUpCycle();
            getComponent().requestFocusInWindow();
        }
        if (!getComponent().isEnabled())
            // return if not enabled
            return;
        if (editor == null)
            return;
        if (!editor.editOnClick(selectMode))
            return;
        if (editing)
            return;
        if (rowIndex != -1 && columnIndex != -1) {
            if (isEditable()) {
                editing = true;
                opened = true;
                getComponent().setBackground(editColor);
                // edit field
                doEdit();
            }
        }
    }

    /**
     * Ignored while locked or when no row is loaded, and consumes focusReleased once. With a
     * button on a non-editable cell, focus is passed on. Edit-on-click editors are started by
     * onMousePressed, so here only other editors start an edit, and only after any other open
     * editor has stopped.
     */
    protected void onFocusGained(FocusEvent e) {
        if (logger.isTraceEnabled()) {
            logger.trace("focus gained: {}", this);
            logger.trace("isEditing: {}", editing);
        }
        if (AbstractEditor.isLocked() || rowIndex == -1)
            // ignore
            return;
        if (focusReleased) {
            focusReleased = false;
            return;
        }
        if (editor == null)
            return;
        if (button != null && !getDataModel().isCellEditable(rowIndex, columnIndex)) {
            // ignore if not editable
            getComponent().transferFocusUpCycle();
            return;
        }
        if (isEditable()) {
            getComponent().setBackground(editColor);
        }
        if (editing)
            return;
        if (columnIndex != -1) {
            if (editor.editOnClick(selectMode))
                // return if edit on click as it was done by onMousePressed
                return;
            // ignore if cannot stop Editing
            if (!EditorControl.stopEditing())
                return;
            if (isEditable()) {
                editing = true;
                getComponent().setBackground(getEditColor());
                // edit field
                doEdit();
            }
        }
    }

    /**
     * Reloads the current row to drop any displayed text that was never committed. It skips this
     * during an open or click-started edit, for a non-editable cell with a button, and for an
     * out-of-range row, for example rowIndex 5 in a model of 5 rows.
     */
    protected void onFocusLost(FocusEvent e) {
        logger.trace("focus lost: {}", this);
        if (opened)
            return;
        if (editing)
            return;
        if (button != null)
            if (!getDataModel().isCellEditable(rowIndex, columnIndex))
                // ignore if not editable
                return;
        if (rowIndex < 0 || getDataModel().getRowCount() <= rowIndex)
            return;
        loadValue(rowIndex);
    }

    /**
     * Requires an editor and a bound row and column. If a button exists and is not selected, it is
     * clicked first and focus is requested back. The editor then receives the current model value
     * and the listener, and shouldSelectCell is called on it.
     */
    protected void doEdit() {
        if (button != null && !button.isSelected()) {
            button.doClick();
            getComponent().requestFocusInWindow();
        }
        editor.setMultipleEdit(mutlipleEdit);
        editor.getMaskCellEditorComponent(getDataModel(), getDataModel().getValueAt(rowIndex, columnIndex), selectMode, rowIndex, columnIndex, this);
        editor.addCellEditorListener(cellEditorListener);
        editor.shouldSelectCell(new EventObject(this));
    }

    /**
     * Reloading restores the model value over whatever the editor showed. focusReleased stops the
     * next focus gain from starting a new edit right away.
     */
    protected void onEditingCanceled(ChangeEvent e) {
        editor.removeCellEditorListener(cellEditorListener);
        if (getComponent().hasFocus())
            getComponent().setBackground(editColor);
        focusReleased = true;
        editing = false;
        opened = false;
        loadValue(rowIndex);
    }

    /**
     * Reads the value before detaching the listener. It writes only when the cell is editable and
     * the value differs, with Objects.equals also handling null, so an unchanged edit fires no
     * model update.
     */
    protected void onEditingStopped(ChangeEvent e) {
        Object value = editor.getCellEditorValue();
        editor.removeCellEditorListener(cellEditorListener);
        // updates the data
        if (getDataModel().isCellEditable(rowIndex, columnIndex) && !Objects.equals(value, getDataModel().getValueAt(rowIndex, columnIndex)))
            getDataModel().setValueAt(value, rowIndex, columnIndex);
        if (getComponent().hasFocus())
            getComponent().setBackground(editColor);
        editing = false;
        opened = false;
    }

    /**
     * The clipboard receives the bare column name, while the dialog shows it prefixed with the
     * view name. Example: view "V" and column "C" copy "C" and display "V: C". Models that are not
     * a ViewModel show only "C".
     */
    protected static void showColumn(DataModel model, int column) {
        String viewName = (model instanceof ViewModel viewModel) ? viewModel.getViewDesc().getViewName() : null;
        EditDesc editDesc = model.getEditDesc(column);
        String qualifiedColumnName = viewName != null ? viewName + ": " + editDesc.getColumnName() : editDesc.getColumnName();
        Frame mainFrame = Global.getMainFrame();
        Clipboard clipboard = mainFrame.getToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(editDesc.getColumnName());
        clipboard.setContents(selection, selection);
        JOptionPane.showMessageDialog(mainFrame, qualifiedColumnName, "interner Spalten-Name", JOptionPane.INFORMATION_MESSAGE);
    }

}
