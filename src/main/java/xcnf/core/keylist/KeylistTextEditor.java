/*
 * A keylist cell editor whose text field stays freely editable, so getNewValue returns whatever
 * text is typed, whether or not it is in the list. openList filters and opens the list, puts the
 * wildcard string into the field and moves the status to OPEN. While the list is open, typed keys
 * select a matching list entry. closeList copies the selected value back into the field, undoes
 * the listener and filter added by openList and returns the status to FOCUSED.
 */
package xcnf.core.keylist;

import com.google.common.base.Strings;

import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.SwingUtilities;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.KeylistField;

/**
 * The <code>KeylistTextEditor</code> class is a keylist editor with a
 * freely editable text.
 */
public final class KeylistTextEditor
    extends KeylistEditor<KeylistField> {

    private static final long serialVersionUID = 1L;

    @Override
    public void startCellEditing() {

        super.startCellEditing();
        // Unless the list is open, the field is reset to the current value, made editable, focused
        // and fully selected, so typing replaces the old text.
        if (editorStatus != Editor.Status.OPEN) {
            editorComponent.setText(Objects.toString(myValue, ""));
            editorComponent.setEditable(true);
            editorComponent.transferFocusUpCycle();
            editorComponent.requestFocus();
            editorComponent.selectAll();
        }
    }

    /**
     * Process explicit click.
     */
    @Override
    public void setClicked(boolean clicked) {
        // The clicked argument is ignored; any explicit click only moves the editor to FOCUSED.
        editorStatus = Editor.Status.FOCUSED;
    }

    @Override
    protected void processDefault(KeyEvent event) {
        // While the list is open, the text typed so far selects the matching list entry.
        if (editorStatus == Editor.Status.OPEN) {
            getKeylistList().select(editorComponent.getText());
        }
    }

    @Override
    public void cancelEdt() {
        super.cancelEdt();
        // The field goes back to the stored value before editing stops, so the cancelled text is
        // not taken as the new value.
        editorComponent.setText(Objects.toString(myValue, ""));
        stopCellEditing();
    }

    @Override
    protected void processMouse() {
        // nothing to do
    }

    /**
     * Open the keylist.
     */
    @Override
    protected void openList() {
        setFilter();
        getKeylistList().open(getEditorComponent());
        editorComponent.setText(XCNFSettings.getInstance().getWildcardString());
        editorComponent.select(0, 0);
        getKeylistList().addMouseListener(getMouseListener());
        editorStatus = Editor.Status.OPEN;
    }

    @Override
    public void closeList(boolean requestFocus) {
        getKeylistList().removeMouseListener(getMouseListener());
        myValue = getKeylistList().getSelectedValue();
        // A selected string is trimmed and a blank string becomes null. For example, "  " leaves
        // the field with null text.
        if (myValue instanceof String value) {
            myValue = Strings.emptyToNull(value.trim());
        }
        editorComponent.setText((myValue == null) ? null : myValue.toString());
        // The selection is deferred to the event queue so it runs after the pending Swing events
        // that follow this call.
        SwingUtilities.invokeLater(() -> editorComponent.selectAll());
        getKeylistList().close(requestFocus, true);
        getKeylistList().deselect();
        removeFilter();
        editorStatus = Editor.Status.FOCUSED;
    }

    @Override
    protected Object getNewValue() {
        // The raw field text is the result, which is why setNewValue needs no implementation.
        return editorComponent.getText();
    }

    @Override
    protected void setNewValue(Object value) {
        // no implementation necessary
    }
}
