/*
 * Adapts a keylist mask field for use as a select field. The constructor switches the wrapped
 * field into multiple edit and select mode, and every MaskField method then forwards to it
 * unchanged. The adapter keeps no state of its own: model, value, mode flags and component all
 * live in the wrapped field.
 */
package xcnf.core.view.select;

import java.awt.Color;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

/**
 * Select field for a keylist column: a keylist field put in select mode, to which every call goes.
 */
public abstract class AbstractKeylistSelectField implements MaskField {

    /**
     * The only state. Every read and write goes to this field, so anyone else holding the same
     * field sees the same values.
     */
    private final MaskField keylistField;

    /**
     * The distinct choice (only values that occur in the view) is made when the keylist field is
     * built, so it is not used here.
     */
    protected AbstractKeylistSelectField(ViewContext viewContext, MaskField keylistField, boolean hasDistinct) {
        this.keylistField = keylistField;
        // Both switches are set in the constructor, so the field is already in select mode when a
        // caller first sees it. The two setters below can later turn them off again.
        keylistField.setMultipleEdit(true);
        keylistField.setSelectMode(true);
    }

    @Override
    public void setModel(DataModel model, int column) {
        // Once the model and column are bound here, getDataModel, getColumn and loadValue answer
        // from this binding of the wrapped field.
        keylistField.setModel(model, column);
    }

    @Override
    public void setSelectDialogPanel(SelectDialogPanel dialog) {
        keylistField.setSelectDialogPanel(dialog);
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        // Passing false takes the field out of the select mode that the constructor switched on.
        keylistField.setSelectMode(selectMode);
    }

    @Override
    public boolean isSelectMode() {
        return keylistField.isSelectMode();
    }

    @Override
    public void setColor(Color color) {
        keylistField.setColor(color);
    }

    @Override
    public void setEditColor(Color color) {
        keylistField.setEditColor(color);
    }

    @Override
    public JComponent getComponent() {
        // The adapter adds no component of its own, so placing this component in a layout shows
        // the keylist field directly.
        return keylistField.getComponent();
    }

    @Override
    public int getLines() {
        return keylistField.getLines();
    }

    @Override
    public void loadValue(int row) {
        keylistField.loadValue(row);
    }

    @Override
    public boolean isEmpty(int row) {
        return keylistField.isEmpty(row);
    }

    @Override
    public void clearValue() {
        keylistField.clearValue();
    }

    @Override
    public void addMaskFieldMouseListener(MouseListener listener) {
        keylistField.addMaskFieldMouseListener(listener);
    }

    @Override
    public void setEditor(Editor<?> editor) {
        keylistField.setEditor(editor);
    }

    @Override
    public int getColumn() {
        return keylistField.getColumn();
    }

    @Override
    public int getRow() {
        return keylistField.getRow();
    }

    @Override
    public DataModel getDataModel() {
        return keylistField.getDataModel();
    }

    /**
     * The selector belongs to the wrapped field, so settings made on it apply to this adapter as
     * well.
     */
    @Override
    public Selector getSelector() {
        return keylistField.getSelector();
    }

    @Override
    public void setButton(AbstractButton button) {
        keylistField.setButton(button);
    }

    @Override
    public Object getXValue() {
        // The select value comes straight from the wrapped field, and its type depends on that
        // field.
        return keylistField.getXValue();
    }

    @Override
    public void setXValue(Object value) {
        keylistField.setXValue(value);
    }

    @Override
    public boolean isXEnabled() {
        return keylistField.isXEnabled();
    }

    @Override
    public boolean isXNegated() {
        return keylistField.isXNegated();
    }

    @Override
    public Modifier getXModifier() {
        return keylistField.getXModifier();
    }

    @Override
    public void setMode(boolean enabled, boolean negated, Modifier modifier) {
        // The three values are handed together to the wrapped field, which is also the field that
        // answers isXEnabled, isXNegated and getXModifier.
        keylistField.setMode(enabled, negated, modifier);
    }

    @Override
    public void setMultipleEdit(boolean edit) {
        // Passing false undoes the multiple edit that the constructor switched on.
        keylistField.setMultipleEdit(edit);
    }

    @Override
    public Modifier[] getSelectModifiers() {
        return keylistField.getSelectModifiers();
    }

    @Override
    public void setModifier(Modifier modifier) {
        keylistField.setModifier(modifier);
    }

    @Override
    public void setFocus() {
        keylistField.setFocus();
    }

    @Override
    public boolean isEditable() {
        return keylistField.isEditable();
    }

    @Override
    public boolean isEditing() {
        return keylistField.isEditing();
    }
}
