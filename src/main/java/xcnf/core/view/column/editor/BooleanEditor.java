/*
 * Edits a boolean cell through one centred checkbox that is reused for every cell, and the
 * checkbox state itself is the edited value, which is why setNewValue and updateValue do nothing.
 * isCellEditable decides whether an event starts editing and records the required click count.
 * initEditorComponent shows the value. startCellEditing or a checkbox action then runs
 * handleCheckBoxAction, which validates the new state through Editors.checkValue and writes it
 * straight to the model. A mouse start is remembered in mouseClicked so the toggle happens once,
 * when editing actually starts.
 */
package xcnf.core.view.column.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;

import xcnf.core.annotation.Published;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.ViewTable;

/**
 * Editor-Implementierung für einen Boole'schen Wert in Form einer Checkbox.
 */
@Published
public final class BooleanEditor extends AbstractEditor<EditField> implements EditorFactory<EditField, EditField> {

    private static final long serialVersionUID = 1L;
    /**
     * In table mode over a ViewModel, these keys move editing to the next cell instead of acting
     * on the checkbox.
     */
    private static final IntSet EDIT_NEXT_KEY_CODES = IntHashSet.newSetWith(KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
            KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_TAB);
    private final JCheckBox myCheckBox = new JCheckBox();
    private boolean mouseClicked; // nicht bei Einzelklick Checkbox sofort umschalten, sondern erst beim Editor-Start
    /**
     * One listener instance is kept so that removeListeners detaches exactly the one
     * initEditorComponent attached.
     */
    private final transient KeyAdapter myKeyListener;
    /**
     * Holds the click count that starts editing, taken from the table when the event comes from a
     * ViewTable; a value of 1 makes every toggle commit and end editing at once.
     */
    private int clickCount;

    public BooleanEditor() {
        myCheckBox.setBackground(XCNFSettings.getInstance().getEditColor());
        myCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
        myCheckBox.setBorderPainted(true);
        // Each toggle of the checkbox is validated and written immediately, not only when editing
        // stops.
        myCheckBox.addActionListener(event -> handleCheckBoxAction());

        myKeyListener = new BoloeanEditorKeyListner();
    }

    @Override
    public final EditField newDataField() {
        return super.newDataField();
    }

    @Override
    public void parseParams(String params) {
        // nichts zu tun
    }

    @Override
    public BooleanEditor getEditor(ViewContext ctx, EditDesc editDesc) {
        // The same instance serves every cell, so each request only swaps the view context and
        // returns this editor.
        setViewContext(ctx);
        return this;
    }

    @Override
    public BooleanEditor getSelectEditor(ViewContext ctx, EditDesc editDesc) {
        return getEditor(ctx, editDesc);
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        // Another cell's editor must stop successfully first; otherwise this cell cannot be
        // edited.
        if (!EditorControl.stopEditing()) {
            return false;
        }
        if (event instanceof MouseEvent mouseEvent) {
            clickCount = getClickCount();
            if (event.getSource() instanceof ViewTable table) {
                clickCount = table.getEditingClickCount();
            }
            // For example, with a required count of 2 a single click falls through to the final
            // check and returns false, while a double click starts editing.
            if (mouseEvent.getClickCount() == clickCount) {
                // EditorMouseEvents are toggled in shouldSelectCell instead, so they must not also
                // set the flag.
                if (!(event instanceof EditorMouseEvent)) {
                    mouseClicked = true;
                }
                return true;
            }
        } else if (event == null) {
            return editOnNull();
        }
        return event instanceof ActionEvent;
    }

    @Override
    protected boolean editOnNull() {
        // A null event never starts editing and also drops a pending mouse toggle.
        mouseClicked = false;
        return false;
    }

    @Override
    public boolean supportEditNext() {
        return true;
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        EditorControl.setCurrent(this);
        startCellEditing();
        if (isTableModus() && anEvent instanceof EditorMouseEvent) {
            myCheckBox.setSelected(!myCheckBox.isSelected());
        }
        return true;
    }

    @Override
    protected void initEditorComponent() {
        // A null value counts as false.
        boolean selected = (myValue != null) && (Boolean) myValue;

        // bei Einfachklick aktuellen Wert übernehmen, sonst invertiert anzeigen
        myCheckBox.setSelected(clickCount == 1 == selected);
        myCheckBox.addKeyListener(myKeyListener);
    }

    @Override
    public Component getEditorComponent() {
        return myCheckBox;
    }

    @Override
    protected String checkValue() {
        // Without a model there is nothing to check against, so no error text is produced.
        return myModel != null ? super.checkValue() : null;
    }

    @Override
    protected Object getNewValue() {
        return myCheckBox.isSelected();
    }

    @Override
    protected void setNewValue(Object value) {
    }

    @Override
    protected void updateValue() {
    }

    @Override
    public void startCellEditing() {
        if (mouseClicked) {
            // setSelected fires no ActionEvent, so the check is run directly; clearing the flag
            // keeps a later start from toggling a second time.
            myCheckBox.setSelected(!myCheckBox.isSelected());
            handleCheckBoxAction();
            mouseClicked = false;
        }
        myCheckBox.requestFocus();
    }

    private void handleCheckBoxAction() {
        myValue = myCheckBox.isSelected();
        // The model's old value is used to roll the checkbox back if the check rejects the change;
        // without a model it is taken as false.
        Boolean oldValue = this.myModel != null ? (Boolean) this.myModel.getValueAt(this.myRow, this.myColumn) : Boolean.FALSE;
        Object value = Editors.checkValue(this.myValue, this.myModel, this.myRow, this.myColumn, this.myCheckBox);

        boolean buttonSelected = (oldValue != null) && (oldValue);

        switch (Editors.resultType(value)) {
            // On cancel, the old state is restored, editing is aborted and focus leaves the
            // checkbox.
            case ERR_CANCEL: {
                myCheckBox.setSelected(buttonSelected);
                EditorControl.cancelEditing();
                myCheckBox.transferFocusUpCycle();
                break;
            }
            // On a rejected value where editing continues, the old state is restored and focus
            // stays on the checkbox.
            case ERR_OK: {
                myCheckBox.setSelected(buttonSelected);
                myCheckBox.requestFocus();
                break;
            }
            case ERR_NONE: {
                if (this.myModel != null) {
                    myModel.setValueAt(value, myRow, myColumn);
                }
                // The cast requires Editors.checkValue to return a Boolean whenever no error is
                // reported.
                myCheckBox.setSelected((Boolean) value);
                break;
            }
            default:
                break;
        }

        // bei Einfachklick: Editieren sofort beenden und Eintrag selektieren
        if (clickCount == 1) {
            stopCellEditing();
            selectCell();
        }
    }

    @Override
    protected void removeListeners() {
        myCheckBox.removeKeyListener(myKeyListener);
    }

    @Override
    public void restoreCellEditing() {
        // muss nicht wieder gestartet werden
    }

    @Override
    public void refresh() {
        // nichts zu tun
    }

    private final class BoloeanEditorKeyListner extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent keyEvent) {
            // Enter commits the cell, reselects it and then notifies EditorControl's listeners.
            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                keyEvent.consume();
                stopCellEditing();
                selectCell();
                EditorControl.notifyListeners(true);

            } else if (isTableModus() && myModel instanceof ViewModel && EDIT_NEXT_KEY_CODES.contains(keyEvent.getKeyCode())) {
                // The key is consumed so the table's own navigation does not also handle it.
                keyEvent.consume();
                editNext(keyEvent);
            }
        }
    }

}
