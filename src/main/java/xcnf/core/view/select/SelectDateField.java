/*
 * Acts as one select-mode mask field that switches between a text edit field and a date field,
 * chosen by the NORMAL or DATE modifier. Settings such as model, colours, editor, button, mouse
 * listeners and multiple edit go to both inner fields, while value, state and component calls go
 * only to the current one. Editing stop and cancel events from either inner field are re-fired to
 * listeners registered here. When setModifier changes the field, row 0 of the shared model is
 * swapped with the value saved for the other mode, so each mode keeps its own entry.
 */
package xcnf.core.view.select;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

import xcnf.core.view.column.DateValue;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.DateField;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

public final class SelectDateField implements MaskField {

    /**
     * Modifiers offered for selection; getSelectModifiers hands out a clone so callers cannot
     * change this shared array.
     */
    private static final Modifier[] MODIFIERS = new Modifier[]{Modifier.NORMAL, Modifier.DATE};

    private final EventListenerList cellEditorListenerList =
            new EventListenerList();

    /**
     * Created on the first notification and reused for every later one, with this wrapper as
     * source rather than the inner field that fired.
     */
    private transient ChangeEvent changeEvent;

    /**
     * Both inner fields report to this listener, which re-fires each event to this wrapper's own
     * listeners.
     */
    private final CellEditorListener cellEditorListener =
            new CellEditorListener() {
                @Override
                public void editingStopped(final ChangeEvent changeEvent) {
                    SelectDateField.this.fireEditingStopped();
                }

                @Override
                public void editingCanceled(final ChangeEvent changeEvent) {
                    SelectDateField.this.fireEditingCanceled();
                }
            };

    private final MaskField myNormalField;
    private final MaskField myDateField;
    /**
     * Always one of the two inner fields; getters and value calls go only to it.
     */
    private MaskField myCurrent;
    /**
     * Saved row-0 values of the mode not shown. dateValue starts as an empty DateValue, so the
     * first switch to date mode writes that rather than null, while normalValue starts null.
     */
    private DateValue dateValue = new DateValue();
    private Object normalValue;

    public SelectDateField() {
        final EditField editField = new EditField();
        editField.addCellEditorListener(cellEditorListener);

        editField.setMultipleEdit(true);
        editField.setSelectMode(true);
        myNormalField = editField;

        final DateField dateField = new DateField();
        dateField.addCellEditorListener(cellEditorListener);

        dateField.setMultipleEdit(true);
        dateField.setSelectMode(true);
        myDateField = dateField;
        // Starts in normal mode.
        myCurrent = myNormalField;
    }

    public void addCellEditorListener(final CellEditorListener listener) {
        cellEditorListenerList.add(CellEditorListener.class, listener);
    }

    public void removeCellEditorListener(final CellEditorListener listener) {
        cellEditorListenerList.remove(CellEditorListener.class, listener);
    }

    private void fireEditingStopped() {
        final Object[] listeners = cellEditorListenerList.getListenerList();
        // EventListenerList stores class and listener in pairs, so the loop steps by two from the
        // last pair and notifies in reverse order of adding.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i + 1]).editingStopped(changeEvent);
            }
        }
    }

    private void fireEditingCanceled() {
        final Object[] listeners = cellEditorListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == CellEditorListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i + 1]).editingCanceled(changeEvent);
            }
        }
    }

    @Override
    public void setModel(final DataModel model, final int columnIndex) {
        myNormalField.setModel(model, columnIndex);
        myDateField.setModel(model, columnIndex);
        if (myCurrent == myDateField) {
            myDateField.loadValue(0);
            dateValue = (DateValue) model.getValueAt(0, columnIndex);
        } else {
            myNormalField.loadValue(0);
            normalValue = model.getValueAt(0, columnIndex);
        }
    }

    @Override
    public void setSelectDialogPanel(final SelectDialogPanel dialogPanel) {
        myNormalField.setSelectDialogPanel(dialogPanel);
        myDateField.setSelectDialogPanel(dialogPanel);
    }

    /**
     * Select mode is fixed: the constructor put both inner fields into it, so this call is ignored
     * and isSelectMode reports true.
     */
    @Override
    public void setSelectMode(final boolean selectMode) {
    }

    @Override
    public boolean isSelectMode() {
        return true;
    }

    @Override
    public void setColor(final Color color) {
        myNormalField.setColor(color);
        myDateField.setColor(color);
    }

    @Override
    public void setEditColor(final Color color) {
        myNormalField.setEditColor(color);
        myDateField.setEditColor(color);
    }

    @Override
    public JComponent getComponent() {
        return myCurrent.getComponent();
    }

    @Override
    public int getLines() {
        return myCurrent.getLines();
    }

    @Override
    public void loadValue(final int row) {
        myCurrent.loadValue(row);
    }

    @Override
    public boolean isEditable() {
        return myCurrent.isEditable();
    }

    @Override
    public boolean isEmpty(final int row) {
        return myCurrent.isEmpty(row);
    }

    @Override
    public void clearValue() {
        myCurrent.clearValue();
    }

    @Override
    public void addMaskFieldMouseListener(final MouseListener listener) {
        myNormalField.addMaskFieldMouseListener(listener);
        myDateField.addMaskFieldMouseListener(listener);
    }

    @Override
    public void setEditor(final Editor editor) {
        myNormalField.setEditor(editor);
        myDateField.setEditor(editor);
    }

    @Override
    public int getColumn() {
        return myCurrent.getColumn();
    }

    @Override
    public int getRow() {
        return myCurrent.getRow();
    }

    @Override
    public DataModel getDataModel() {
        return myCurrent.getDataModel();
    }

    @Override
    public Selector getSelector() {
        return myCurrent.getSelector();
    }

    @Override
    public void setButton(final AbstractButton button) {
        myNormalField.setButton(button);
        myDateField.setButton(button);
    }

    @Override
    public Object getXValue() {
        return myCurrent.getXValue();
    }

    @Override
    public void setXValue(final Object value) {
        myCurrent.setXValue(value);
    }

    @Override
    public boolean isXEnabled() {
        return myCurrent.isXEnabled();
    }

    @Override
    public boolean isXNegated() {
        return myCurrent.isXNegated();
    }

    @Override
    public Modifier getXModifier() {
        return myCurrent.getXModifier();
    }

    @Override
    public void setMode(final boolean enabled, final boolean negated, final Modifier modifier) {
        if (modifier == Modifier.NONE) {
            this.myNormalField.setMode(enabled, negated, modifier);
            myDateField.setMode(enabled, negated, modifier);
            return;
        }
        // This local shares the field's name, hence this.myNormalField above.
        MaskField myNormalField;
        switch (modifier) {
            case NORMAL:
                myNormalField = this.myNormalField;
                break;
            case DATE:
                myNormalField = myDateField;
                break;
            default:
                throw new IllegalStateException("Illegal modifier used");
        }

        myCurrent = myNormalField;
        myCurrent.setMode(enabled, negated, modifier);
    }

    @Override
    public void setMultipleEdit(final boolean mEdit) {
        myNormalField.setMultipleEdit(mEdit);
        myDateField.setMultipleEdit(mEdit);
    }

    @Override
    public Modifier[] getSelectModifiers() {
        return MODIFIERS.clone();
    }

    @Override
    public void setModifier(final Modifier modifier) {
        // NONE picks the date field, as DATE does; any other modifier keeps the current field but
        // is still written to row 3.
        final MaskField oldCurrent = myCurrent;
        if (Modifier.NONE == modifier) {
            myCurrent = myDateField;
        } else if (Modifier.NORMAL == modifier) {
            myCurrent = myNormalField;
        } else if (Modifier.DATE == modifier) {
            myCurrent = myDateField;
        }
        // row 3 of the model holds the modifier, row 0 the select value
        final Object oldModifier = myCurrent.getDataModel().getValueAt(3, myCurrent.getColumn());
        myCurrent.getDataModel().setValueAt(modifier, 3, myCurrent.getColumn());
        // Only a change of modifier that also changes the field swaps row 0: the outgoing mode's
        // value is saved and the incoming mode's saved value written back, so setting the same
        // modifier twice, or NONE and DATE in turn, does not wipe the value. The cast expects row 0
        // to hold a DateValue or null while in date mode.
        if (!Objects.equals(oldModifier, modifier) && oldCurrent != myCurrent) {
            if (myCurrent == myDateField) {
                normalValue = myCurrent.getDataModel().getValueAt(0, myCurrent.getColumn());
                myCurrent.getDataModel().setValueAt(dateValue, 0, myCurrent.getColumn());
            } else {
                dateValue = (DateValue) myCurrent.getDataModel().getValueAt(0, myCurrent.getColumn());
                myCurrent.getDataModel().setValueAt(normalValue, 0, myCurrent.getColumn());
            }
        }
    }

    @Override
    public void setFocus() {
        myCurrent.setFocus();
    }

    @Override
    public boolean isEditing() {
        return myCurrent.isEditing();
    }
}
