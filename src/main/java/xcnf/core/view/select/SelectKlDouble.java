package xcnf.core.view.select;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistDoubleEditor;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.KeylistChoiceEditor;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.column.field.KeylistDoubleField;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

/**
 * Special MaskField which acts differently depending on the Modifier which is
 * set for the underlying DataModel. It uses three different delegate mask
 * fields.
 *
 */
public final class SelectKlDouble implements MaskField {
    /**
     * Only these three modifiers can be chosen here, in this order; NONE is not offered but is
     * still handled by setMode and setModifier.
     */
    private static final Modifier[] MODIFIERS =
        new Modifier[]{Modifier.EQUALS, Modifier.OR, Modifier.NUMBER};

    /**
     * Delegate used for the NUMBER modifier; it is a free-text editor.
     */
    private MaskField numberField;
    /**
     * Delegate used for EQUALS; it is also the starting current field.
     */
    private MaskField selectCombo;
    /**
     * Delegate used for OR; its keylist choice editor is only built when OR is first chosen in
     * setModifier.
     */
    private MaskField selectField;
    /**
     * Every getter and per-row call goes to this field, so it must never be null; the constructor
     * sets it to selectCombo.
     */
    private MaskField currentField;

    private final AbstractColumnDesc columnDesc;
    /**
     * Each delegate keeps its own last select value, so switching modifiers and back brings back
     * what was entered before.
     */
    private Object numberFieldValue;
    private Object selectComboValue;
    private Object selectFieldValue;
    /**
     * Taken from the editor passed to setEditor, or read from the column's EditDesc when the OR
     * editor is built.
     */
    private Keylist<?, ?> keylist;
    /**
     * Stays null until OR is first chosen; that null check makes the OR editor get built only
     * once.
     */
    private Editor<?> orEditor;
    /**
     * Set only for a plain KeylistEditor, not for a KeylistDoubleEditor; distinct mode is switched
     * on again each time EQUALS is chosen.
     */
    private KeylistEditor<?> keylistEditor;
    /**
     * Last row given to loadValue; restoreSelectValue reloads it after a switch.
     */
    private int row;

    public SelectKlDouble(AbstractColumnDesc columnDesc) {
        this.columnDesc = columnDesc;
        // init must run first, because currentField points at a delegate that init creates.
        init();
        currentField = selectCombo;
    }

    /**
     * Initialize underlying MaskFields and this MaskFields.
     *
     */

    private void init() {
        // All three delegates are built at once and kept, so a switch only repoints currentField
        // and never rebuilds a field.
        numberField = new EditField();
        numberField.setMultipleEdit(true);
        numberField.setSelectMode(true);
        // Only the number field gets a text editor here; selectCombo gets its editor from
        // setEditor, and selectField only when OR is first chosen.
        numberField.setEditor(
            Editors.createTextEditor(columnDesc.getViewContext(), null));
        ((EditField)numberField).getComponent().setEditable(true);

        selectCombo = new KeylistDoubleField();
        selectCombo.setMultipleEdit(true);

        selectField = new EditField();
        selectField.setMultipleEdit(true);

        // isSelectMode always answers true, so every delegate has to be in select mode.
        selectCombo.setSelectMode(true);
        selectField.setSelectMode(true);

    }

    /**
     * Edit the given Column in the DataModel.
     *
     * @param model the DataModel.
     * @param columnIndex the Column to be edited.
     */

    @Override
    public void setModel(DataModel model, int columnIndex) {
        // All three delegates share the same model and column, so any of them can take over
        // without being set up again.
        numberField.setModel(model, columnIndex);
        selectCombo.setModel(model, columnIndex);
        selectField.setModel(model, columnIndex);
    }

    /**
     * Register a SelectDialogPanel which shall be informed about table cell
     * editing.
     *
     * @param dialogPanel the SelectDialogPanel to be informed about table
     *            cell editing.
     */

    @Override
    public void setSelectDialogPanel(SelectDialogPanel dialogPanel) {
        // Sent to every delegate, so the panel is told about edits whichever one is current.
        numberField.setSelectDialogPanel(dialogPanel);
        selectCombo.setSelectDialogPanel(dialogPanel);
        selectField.setSelectDialogPanel(dialogPanel);
    }

    /**
     * Sets selection mode - but this MaskField doesn't support other then
     * selection mode.
     *
     * @param selectMode doesn't matter.
     */

    @Override
    public void setSelectMode(boolean selectMode) {
    }

    /**
     * Return if this MaskField is in selection mode. Because the MaskField
     * made of this MaskField are all in selection mode, this will be in
     * selection mode too (Calling setSelectMode() will be ignored).
     *
     * @return true.
     */

    @Override
    public boolean isSelectMode() {
        // Fixed, because setSelectMode does nothing.
        return true;
    }

    /**
     * Set color of the underlying MaskFields.
     *
     * @param color the Color to set for the underlying MaskFields.
     */

    @Override
    public void setColor(Color color) {
        // Applied to all three delegates so the color is still right after a modifier switch.
        numberField.setColor(color);
        selectCombo.setColor(color);
        selectField.setColor(color);
    }

    /**
     * Set edit color of the underlying MaskFields.
     *
     * @param color the color to set for the underlying MaskFields.
     */
    @Override
    public void setEditColor(Color color) {
        // Edit color and normal color are kept the same on purpose.
        setColor(color);
    }

    /**
     * Return the JComponent which belongs to this MaskField.
     *
     * @return the current JComponent which belongs to this MaskField.
     */

    @Override
    public JComponent getComponent() {
        // Changes after a modifier switch, so callers must fetch it again after setMode or
        // setModifier.
        return currentField.getComponent();
    }

    /**
     * Return the lines of which this MaskField consists.
     *
     * @return the lines of which this MaskField consists.
     */

    @Override
    public int getLines() {
        return currentField.getLines();
    }

    /**
     * Load the value from the DataModel.
     *
     * @param row the to be loaded row of the DataModel.
     * @see #getRow
     */

    @Override
    public void loadValue(int row) {
        // row is stored after loading so restoreSelectValue can reload the same row later.
        currentField.loadValue(row);
        this.row = row;
    }

    /**
     * Return if it is editable.
     *
     * @return if it is editable.
     */

    @Override
    public boolean isEditable() {
        return currentField.isEditable();
    }

    /**
     * Return if the content is empty.
     *
     * @param row the row to check.
     * @return if the content is empty.
     */

    @Override
    public boolean isEmpty(int row) {
        return currentField.isEmpty(row);
    }

    /**
     * Clear the value.
     */

    @Override
    public void clearValue() {
        currentField.clearValue();
    }

    /**
     * Add MouseListener to the underlying MaskFields.
     *
     * @param listener the MouseListener to add to the underlying MaskFields.
     */

    @Override
    public void addMaskFieldMouseListener(MouseListener listener) {
        // Registered on every delegate, so the listener works whichever field is showing.
        numberField.addMaskFieldMouseListener(listener);
        selectCombo.addMaskFieldMouseListener(listener);
        selectField.addMaskFieldMouseListener(listener);
    }

    /**
     * Set Editor to the select combo and remember its Keylist.
     *
     * @param editor the Editor to set to the select combo.
     */

    @Override
    public void setEditor(Editor<?> editor) {
        // KeylistDoubleEditor is tested first; if it is a subtype of KeylistEditor, the order
        // keeps it out of the distinct-mode branch.
        switch (editor) {
            case KeylistDoubleEditor kle -> {
                selectCombo.setEditor(editor);
                keylist = kle.getKeylist();
            }
            case KeylistEditor<?> kle -> {
                keylistEditor = kle;
                // Distinct mode has to be on before the combo uses the editor.
                keylistEditor.setDistinctModusOn();
                selectCombo.setEditor(editor);
                keylist = kle.getKeylist();
            }
            // Other editors leave keylist as it was; makeOrEditor then reads it from the column's
            // EditDesc.
            default ->
                selectCombo.setEditor(editor);
        }
    }

    /**
     * Return the Column which is edited.
     *
     * @return the Column which is edited.
     */

    @Override
    public int getColumn() {
        // The shared model setup in setModel makes every delegate give the same column.
        return currentField.getColumn();
    }

    /**
     * Return the row which is edited.
     *
     * @return the row which is edited.
     */

    @Override
    public int getRow() {
        return currentField.getRow();
    }

    /**
     * Return the DataModel which is edited.
     *
     * @return the DataModel which is edited.
     */

    @Override
    public DataModel getDataModel() {
        return currentField.getDataModel();
    }

    /**
     * Return the Selector of the current MaskField.
     *
     * @return the Selector of the current MaskField.
     */

    @Override
    public Selector getSelector() {
        return currentField.getSelector();
    }

    /**
     * Set the AbstractButton for all underlying MaskFields.
     *
     * @param button the button to set all underlying MaskFields.
     */

    @Override
    public void setButton(AbstractButton button) {
        numberField.setButton(button);
        selectCombo.setButton(button);
        selectField.setButton(button);
    }

    /**
     * Return the select value of the current MaskField.
     *
     * @return the select value of the current MaskField.
     */

    @Override
    public Object getXValue() {
        return currentField.getXValue();
    }

    /**
     * Set the select value of the current MaskField.
     *
     * @param value the select value to set.
     */

    @Override
    public void setXValue(Object value) {
        currentField.setXValue(value);
    }

    /**
     * Return if the current MaskField is enabled for selection.
     *
     * @return if the current MaskField is enabled for selection.
     */

    @Override
    public boolean isXEnabled() {
        return currentField.isXEnabled();
    }

    /**
     * Return if the query condition of the current MaskField is negated.
     *
     * @return if the query condition of the current MaskField is negated.
     */

    @Override
    public boolean isXNegated() {
        return currentField.isXNegated();
    }

    /**
     * Return the Modifier currently enabled.
     *
     * @return the Modifier currently enabled.
     */

    @Override
    public Modifier getXModifier() {
        return currentField.getXModifier();
    }

    /**
     * Set the SelectMode.
     *
     * @param enabled whether selection is enabled.
     * @param negated whether the condition is negated.
     * @param modifier the Modifier to set. Depending on it different mask
     *     fields will be switched in.
     */

    @Override
    public void setMode(boolean enabled, boolean negated, Modifier modifier) {
        // NONE does not switch fields. It only passes the mode on to the two keylist delegates;
        // the number field does not get it.
        if (modifier == Modifier.NONE) {
            selectCombo.setMode(enabled, negated, modifier);
            selectField.setMode(enabled, negated, modifier);
        }
        else {
            // Saving has to happen before currentField changes, so the value goes to the slot of
            // the field being left.
            saveSelectValue();
            currentField = switch (modifier) {
                case EQUALS -> selectCombo;
                case OR -> selectField;
                case NUMBER -> numberField;
                // Only NONE and the three values in MODIFIERS are valid; anything else throws.
                default -> throw new IllegalStateException("Illegal modifier used");
            };
            // Puts back the new field's saved value and reloads the last row, before the mode is
            // applied.
            restoreSelectValue();
            currentField.setMode(enabled, negated, modifier);
        }
    }

    @Override
    public void setMultipleEdit(boolean mEdit) {
        numberField.setMultipleEdit(mEdit);
        selectCombo.setMultipleEdit(mEdit);
        selectField.setMultipleEdit(mEdit);
    }

    @Override
    public Modifier[] getSelectModifiers() {
        // A copy is returned, so callers cannot change the shared array.
        return MODIFIERS.clone() ;
    }

    @Override
    public void setModifier(Modifier modifier) {
        if (Modifier.NONE == modifier || Modifier.NUMBER == modifier) {
            // Unlike setMode, NONE here goes to the number field.
            currentField = numberField;
        }
        else if (Modifier.EQUALS == modifier) {
            if (keylistEditor != null) {
                // Turned on again on every switch to EQUALS.
                keylistEditor.setDistinctModusOn();
            }
            currentField = selectCombo;
        }
        else if (Modifier.OR == modifier) {
            if (orEditor == null) {
                // makeOrEditor needs selectField's model and column to be set, because it may read
                // the keylist from the EditDesc.
                makeOrEditor();
                ((EditField)selectField).getComponent().setEditable(true);
                ((EditField)selectField).getComponent().setForeground(
                    XCNFSettings.getInstance().getEditableColor());
            }
            currentField = selectField;
        }

        // Row 3 of the select model holds the modifier for each column.
        Object oldModifier =
            currentField.getDataModel().
            getValueAt(3, currentField.getColumn());

        currentField.getDataModel().setValueAt(modifier, 3,
            currentField.getColumn());

        // When the modifier really changes, the select value in row 0 is cleared so an old value
        // is not used under the new modifier. Setting the same modifier again keeps it.
        if ( !Objects.equals(oldModifier, modifier)) {
            currentField.getDataModel().setValueAt(null, 0, currentField.getColumn());
        }
    }

    private void makeOrEditor() {
        // A new editor each call; setModifier makes sure this runs at most once.
        KeylistChoiceEditor kce = getKlcEditor();
        if (keylist == null) {
            int column = selectField.getColumn();
            DataModel dataModel = selectField.getDataModel();
            EditDesc editDesc = dataModel.getEditDesc(column);
            // Assumes the column's EditDesc is a ColumnDescKeylist; other types cause a
            // ClassCastException.
            keylist = ((ColumnDescKeylist)editDesc).getKeylist();
        }
        // The OR editor is set up from the keylist name only.
        kce.parseParams(keylist.getKeylistName());
        selectField.setEditor(kce);
        orEditor = kce;
    }

    private KeylistChoiceEditor getKlcEditor() {
        return new KeylistChoiceEditor(columnDesc.getViewContext(),
                selectField.getComponent(), false);
    }

    @Override
    public void setFocus() {
        currentField.setFocus();
    }

    @Override
    public boolean isEditing() {
        return currentField.isEditing();
    }

    /**
     * The select value is held by columnDesc, not by the fields, so it is copied out before the
     * switch.
     */
    private void saveSelectValue() {
        Object columnDescSelectValue = columnDesc.getSelectValue();
        if (currentField == selectCombo) {
            selectComboValue = columnDescSelectValue;
        }
        else if (currentField == selectField) {
            selectFieldValue = columnDescSelectValue;
        }
        else if (currentField == numberField) {
            numberFieldValue = columnDescSelectValue;
        }
    }

    private void restoreSelectValue() {
        if (currentField == selectCombo) {
            columnDesc.setSelectValue(selectComboValue);
        }
        else if (currentField == selectField) {
            columnDesc.setSelectValue(selectFieldValue);
        }
        else if (currentField == numberField) {
            columnDesc.setSelectValue(numberFieldValue);
        }
        // Reloads so the restored value shows in the field that is now current.
        loadValue(row);
    }
}
