package xcnf.core.keylist;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.XJTextField;
import xcnf.core.view.column.editor.AbstractComboBoxEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.field.KeylistField;

/**
 * Editor base for Integer value fields with a corresponding Keylist that has to
 * be shown as a selectable list. Using an editing field to enter a filter string
 * to filter the desired Keylist entries.
 */
public class KeylistEditor<T extends KeylistField> extends AbstractKeylistEditor<T> {

    /**
     * used by the JVM to read from or write to a serial stream
     */
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(KeylistEditor.class);

    private static final String NULL_DEFAULT = "";

    /**
     * The listener is created once and memoized, so the same instance is added in openList and
     * removed in the close methods. A second instance would not be removed by removeMouseListener.
     */
    private final Supplier<KeyListEditorMouseListener> mouseListenerSupplier = Suppliers.memoize(
            this::newKeyListEditorMouseListener);
    private final KeyListener editorComponentKeyListener = new EditorComponentKeyListener();
    private final MouseListener editorComponentMouseListener = new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent mouseEvent) {
            processMouse();
        }
    };

    private boolean distinctModusSet;

    /**
     * Reference to the keylistList that shows the Keylist.
     * <p>
     * Instantiate the keylistList dynamically depend on the selected Keylist.
     */
    private KeylistList keylistList;
    /**
     * The editorComponent to enter fitter string to filter the shown Keylist
     * in the keylistList.
     */
    protected JTextField editorComponent;
    /**
     * The status of editorComponent.
     */
    protected Editor.Status editorStatus = Editor.Status.CLOSED;

    /**
     * Specifies whether keyEvent is processing
     */
    protected boolean keyProcessing;

    public KeylistEditor() {
        super();
    }

    /**
     * Creates a KeylistEditor for the table editing.
     *
     * @param ctx        the context
     * @param params     parameters to construct the keyListEditor
     * @param filterModus specifies wether keyListEditor is in filterModus
     * @return KeylistEditor created with the given parameters
     */
    public KeylistEditor<T>
    getEditor(ViewContext ctx, String params, boolean filterModus) {
        setFilterModus(filterModus);
        return (KeylistEditor<T>) getEditor(ctx, params);
    }

    /**
     * A KeyAdapter to process editorComponent keyText.
     */
    private final class EditorComponentKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent keyEvent) {

            switch (keyEvent.getKeyCode()) {
                // Up and down move within the list rather than the caret. With Alt in table mode
                // they move to the next cell instead.
                case KeyEvent.VK_UP, KeyEvent.VK_DOWN ->
                        // Prevent Arrowkey UP/DOWN from instantly playing cursor up/down
                        processVkUpOrDown(keyEvent);
                case KeyEvent.VK_TAB -> {
                    // Tab first takes over the selected entry if the list is open. stopEdt leaves
                    // the status FOCUSED, so processKey then moves to the next cell.
                    if (editorStatus == Editor.Status.OPEN) {
                        stopEdt(false);
                    }
                    processKey(keyEvent);
                }
                // Both keys are consumed before processing, so the table does not also handle them
                // as a row move or a cancel.
                case KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE -> {
                    // Prevent Enter from instantly playing tabs
                    // Prevent escape from instantly cancelling
                    keyEvent.consume();
                    processKey(keyEvent);
                }
                case KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT -> {
                    // Alt with left or right moves to the next cell only in table mode and only
                    // while the list is closed.
                    if (isTableModus() && keyEvent.isAltDown() && editorStatus == Editor.Status.FOCUSED) {
                        // Prevent Alt-Arrowleft from instantly playing tabs
                        // Prevent Alt-Aroowright from instantly playing tabs
                        keyEvent.consume();
                        editNext(keyEvent);
                    }
                }
                default -> {
                }
            }
        }

        private void processVkUpOrDown(KeyEvent keyEvent) {
            // With Alt held down in table mode and the list closed, the editor moves to the next
            // cell and leaves the list alone.
            if (isTableModus() && keyEvent.isAltDown() && editorStatus == Editor.Status.FOCUSED) {
                keyEvent.consume();
                editNext(keyEvent);
                return;
            }
            keyEvent.consume();
            processKey(keyEvent);
        }

        @Override
        public void keyReleased(KeyEvent keyEvent) {
            switch (keyEvent.getKeyCode()) {
                // Navigation and modifier keys were handled on key press or have no filter effect.
                // Passing them to processKey would reopen or refilter the list. Other released
                // keys, such as typed characters, are passed on and update the filter.
                case KeyEvent.VK_SHIFT,
                        KeyEvent.VK_ALT,
                        KeyEvent.VK_ALT_GRAPH,
                        KeyEvent.VK_CONTROL,
                        KeyEvent.VK_TAB,
                        KeyEvent.VK_LEFT,
                        KeyEvent.VK_UP,
                        KeyEvent.VK_RIGHT,
                        KeyEvent.VK_INSERT,
                        KeyEvent.VK_ESCAPE,
                        KeyEvent.VK_ENTER -> {
                    // ignor these keys
                }
                // Outside table mode a released Down key also opens the list from the FOCUSED
                // state. In table mode only the key press acts on it.
                case KeyEvent.VK_DOWN -> {
                    if (editorStatus == Editor.Status.FOCUSED && !isTableModus()) {
                        keyEvent.consume();
                        processKey(keyEvent);
                    }
                }
                default ->
                        processKey(keyEvent);
            }
        }
    }

    /**
     * MouseAdapter for a JTable cell.
     */
    protected class KeyListEditorMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent evt) {
            // A click that arrives while a key is being processed is ignored. Otherwise the list
            // would close in the middle of the key handling.
            if (!keyProcessing) {
                stopEdt(true);
            }
        }
    }

    protected KeyListEditorMouseListener
    newKeyListEditorMouseListener() {
        return new KeyListEditorMouseListener();
    }

    protected final KeyListEditorMouseListener
    getMouseListener() {
        return mouseListenerSupplier.get();
    }

    protected final KeyListener
    getEditorComponentKeyListener() {
        return editorComponentKeyListener;
    }

    protected final MouseListener
    getEditorComponentMouseListener() {
        return editorComponentMouseListener;
    }

    /**
     * Return the Keylist shown in keylistList.
     *
     * @return the Keylist
     */
    protected final KeylistList
    getKeylistList() {
        return keylistList;
    }

    /**
     * Set keylistList shown.
     *
     * @param keylistList the keylistList to set
     */
    protected final void
    setKeylistList(KeylistList keylistList) {
        this.keylistList = keylistList;
    }

    @Override
    public boolean supportEditNext() {
        return true;
    }

    public void setClicked(boolean clicked) {
        editorStatus = clicked
                ? Editor.Status.OPEN
                : Editor.Status.FOCUSED;
    }

    /**
     * Test if keyListEditor Cell is editable.
     */
    @Override
    public boolean isCellEditable(EventObject event) {
        // Another editor must be able to stop first. If it refuses, this cell does not start
        // editing.
        if (!EditorControl.stopEditing()) {
            return false;
        }
        if (event instanceof MouseEvent mouseEvent) {
            // Only a click count equal to getClickCount starts editing. A click directly on the
            // JTable opens the list at once, and other sources only focus the editor.
            if (mouseEvent.getClickCount() == getClickCount()) {
                setClicked(mouseEvent.getSource() instanceof JTable);
                return true;
            }
        } else if (event == null) {
            setClicked(false);
            return editOnNull();
        }

        return event instanceof ActionEvent;
    }

    @Override
    public boolean transferCellEditing() {
        // While the list is open, transferring editing discards the pending list choice and still
        // reports success.
        if (editorStatus == Editor.Status.OPEN) {
            cancelCellEditing();
            return true;
        }
        return stopCellEditing();
    }

    @Override
    protected void
    removeListeners() {
        // nothing to do
    }

    /**
     * Converts the given value to its display string, an empty string for null.
     *
     * @return String display string of the value
     */
    private static String convertToString(Object value) {
        return Objects.toString(value, NULL_DEFAULT);
    }

    @Override
    protected void
    initEditorComponent() {
        Keylist<?, ?> keylist = getKeylist();
        // The keylist is reloaded before the component is built, so the list and the displayed
        // value use current entries. A reload failure or interrupt is rethrown unchecked and
        // aborts editor initialization.
        if (keylist.mustReload()) {
            try {
                keylist.reload();
            } catch (ExecutionException | InterruptedException exc) {
                throw new IllegalStateException(exc);
            }
        }

        // A previous editor's mask field supplies the component and keeps its text. Only a new
        // field is filled from the model.
        if (getMaskField() != null) {
            // take component from previews editor
            editorComponent = getMaskField().getTextField();
        } else {
            // make new Field
            editorComponent = new XJTextField();
            myValue = myModel.getValueAt(myRow, myColumn);
            // set the modelValue in the display field
            editorComponent.setText(convertToString((myValue instanceof String && (isSelectMode || this instanceof EnumEditor))
                    ? myValue
                    : getKeylist().getValue(myValue)));
        }

        // The keylistList is created only once per editor and is shared with clones. The distinct
        // mode remembered by setDistinctModusOn is applied only at this point.
        if (getKeylistList() == null) {
            setKeylistList(new KeylistList(getKeylist(),
                    myModel.isNotNull(myRow, myColumn),
                    isSelectMode || isFilterModus,
                    distinctModus));
            // The mode remembered before the list existed is applied here. Otherwise it is
            // switched off explicitly, whatever was passed to the constructor.
            if (distinctModusSet) {
                getKeylistList().setDistinctModusOn();
            } else {
                getKeylistList().setDistinctModusOff();
            }
        }

        // add the KeyListener and the MouseListener once again
        editorComponent.removeKeyListener(getEditorComponentKeyListener());
        editorComponent.addKeyListener(getEditorComponentKeyListener());
        editorComponent.removeMouseListener(getEditorComponentMouseListener());
        editorComponent.addMouseListener(getEditorComponentMouseListener());
    }

    /**
     * Keypressed during editing.
     * <ul>
     * <li>VK_DOWN open list or select next element in the list.
     * <li>VK_UP select previews element in the list.
     * <li>VK_ENTER stopEdt if open and select current element.
     * <li>VK_ESCAPE cancelEdt if open
     * <li>VK_TAB edit next if editor status =
     * <code>Editor.Status.FOCUSED</code>
     * </ul>
     */
    final void
    processKey(KeyEvent keyEvent) {
        // While this flag is set, a click on the list does not stop editing. A key that opens or
        // changes the list must not be taken as a mouse selection. The finally block clears the
        // flag even if a handler throws.
        keyProcessing = true;
        try {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.VK_DOWN -> processVkDown();
                case KeyEvent.VK_UP -> {
                    // setSelIndex ignores out-of-range indexes, so Up on the first entry, or with
                    // nothing selected (-1 - 1 = -2), leaves the selection unchanged.
                    int pos = getKeylistList().getSelectedIndex();
                    getKeylistList().setSelIndex(pos - 1);
                }
                case KeyEvent.VK_ENTER -> processVkEnter();
                case KeyEvent.VK_ESCAPE -> processVkEscape();
                case KeyEvent.VK_TAB -> {
                    if (editorStatus == Editor.Status.FOCUSED) {
                        editNext(keyEvent);
                    }
                }
                default -> processDefault(keyEvent);
            }
        } finally {
            keyProcessing = false;
        }
    }

    private void processVkDown() {
        if (editorStatus != Editor.Status.OPEN) {
            openList();
        } else {
            int pos = getKeylistList().getSelectedIndex();
            // A Down key at the last entry is ignored by setSelIndex's range check.
            getKeylistList().setSelIndex(pos + 1);
        }
    }

    private void processVkEscape() {
        // With the list closed, Escape cancels the whole cell edit and returns focus to the cell.
        // With the list open, it only closes the list.
        if (editorStatus != Editor.Status.OPEN) {
            EditorControl.cancelEditing();
            editorComponent.transferFocusUpCycle();
            selectCell();
        } else {
            cancelEdt();
        }
    }

    private void processVkEnter() {
        // With the list closed, Enter stops the cell edit. With the list open, it takes over the
        // highlighted entry and stays in the cell.
        if (editorStatus != Editor.Status.OPEN) {
            EditorControl.stopEditing();
            editorComponent.transferFocusUpCycle();
            selectCell();
        } else {
            stopEdt(false);
        }
    }

    /**
     * Process Default keys from the keyboard, like a-z or 0-9.
     */
    protected void
    processDefault(KeyEvent event) {
        if (editorStatus == Editor.Status.OPEN) {
            getKeylistList().select(editorComponent.getText());
            return;
        }

        // The list must be open before the text is replaced. openList appends its own wildcard to
        // the current text and selects it, and the next line overwrites that text.
        openList();

        // The typed character becomes the whole filter, followed by the wildcard, so the list
        // narrows to entries starting with that character.
        editorComponent.setText(event.getKeyChar() + XCNFSettings.getInstance().getWildcardString());
        // The caret goes directly after the typed character and before the wildcard, so further
        // typing extends the prefix.
        editorComponent.setCaretPosition(1);
        // openList has already set the status to OPEN, so this call takes the OPEN branch of
        // processDefault and filters the list. It does not recurse again.
        processKey(event);
    }

    @Override
    public JTextField
    getEditorComponent() {
        return editorComponent;
    }

    @Override
    public void
    startCellEditing() {
        // The old value is recorded only for a valid cell, and cancelCellEditing restores it. The
        // value -1 marks a missing row or column.
        if (myModel != null && myRow != -1 && myColumn != -1) {
            myOldValue = myModel.getValueAt(myRow, myColumn);
        }
        if (isTableModus()) {
            // deselect text
            editorComponent.select(0, 0);
            editorComponent.requestFocus();
            editorComponent.setBackground(XCNFSettings.getInstance().getEditColor());
            editorComponent.repaint();
        }
        // Editing started by a click on the table opens the list at once. setClicked set the
        // status to OPEN, and openList keeps it.
        if (editorStatus == Editor.Status.OPEN) {
            openList();
        }
    }

    /**
     * Opens the list, or closes it and stops editing if it is open.
     */
    public void
    changeState() {
        if (editorStatus != Editor.Status.OPEN) {
            openList();
        } else {
            closeList(true);
            EditorControl.stopEditing();
        }
    }

    @Override
    public void
    cancelCellEditing() {
        // The listeners are removed first, so closing the list and writing the old value back
        // cannot trigger key or mouse handling.
        editorComponent.removeMouseListener(getEditorComponentMouseListener());
        editorComponent.removeKeyListener(getEditorComponentKeyListener());
        if (editorStatus == Editor.Status.OPEN) {
            closeList(false);
        }
        editorStatus = Editor.Status.CLOSED;
        // Cancelling always restores the value recorded in startCellEditing and writes it back to
        // the model.
        myValue = myOldValue;
        updateValue();
        if (myModel != null && myRow != -1 && myColumn != -1) {
            myModel.setValueAt(myValue, myRow, myColumn);
        }
        super.cancelCellEditing();
    }

    @Override
    public void restoreCellEditing() {
        closeListOnRestore();
        editorStatus = Editor.Status.FOCUSED;
    }

    /**
     * Select current entry and stop cell editing.
     */
    public void
    stopEdt(boolean requestFocus) {
        if (editorStatus == Editor.Status.OPEN) {
            // The value is saved before closeList, because closeList replaces myValue with the
            // list selection.
            Object saveValue = myValue;

            closeList(requestFocus);
            String text = checkValue();
            // The value -1 means no error dialog was shown, and the selection is taken over.
            int option = -1;
            if (text != null) {
                option = showErr(text, myComponent);
            }

            // 1 = cancel
            if (option == 1) {
                myValue = saveValue;
                EditorControl.cancelEditing();
                return;
            }
            // 0 = retry
            if (option == 0) {
                // Retry reopens the list later, outside table mode only. The status stays as
                // closeList left it, FOCUSED.
                if (!isTableModus()) {
                    reOpen();
                }
                return;
            }
            updateValue();
            valueToModel(myValue);
        }
        // The status ends as FOCUSED in every path that reaches this point, whether or not the
        // list was open.
        editorStatus = Editor.Status.FOCUSED;
    }

    /**
     * Show message box with error message.
     *
     * @param errMsg     error to be displayed
     * @param componenet targetComponent
     * @return the chosen option, 0 = retry, 1 = cancel
     */
    @Override
    public int
    showErr(String errMsg, Component componenet) {
        Keylist<?, ?> keylist = getKeylist();
        // The dialog shows both the model value and the entered value as keylist display values,
        // not as keys.
        Object oldValue = myModel.getValueAt(myRow, myColumn);
        oldValue = keylist.getValue(oldValue);
        Object newValue = getNewValue();
        newValue = keylist.getValue(newValue);
        return Editors.showErr(componenet, errMsg, myTable, myRow, myColumn, oldValue, newValue, largeText);
    }

    protected void
    valueToModel(Object value) {
        if (myModel != null && myRow != -1 && myColumn != -1) {
            myModel.setValueAt(value, myRow, myColumn);
        }
    }

    /**
     * Close the keylistList of values without selecting the value under
     * the Cursor.
     * <p>
     * Set Editor status to FOCUSED.
     */
    public void
    cancelEdt() {
        if (editorStatus == Editor.Status.OPEN) {
            cancelCloseList();
        }
        editorStatus = Editor.Status.FOCUSED;
    }

    @Override
    public boolean
    stopCellEditing() {
        editorComponent.removeMouseListener(getEditorComponentMouseListener());
        editorComponent.removeKeyListener(getEditorComponentKeyListener());
        if (editorStatus == Editor.Status.OPEN) {
            closeList(false);
        }
        editorStatus = Editor.Status.CLOSED;
        return super.stopCellEditing();
    }

    @Override
    public boolean
    skipNotification() {
        return true;
    }

    /**
     * Opens the keylist and sets the corresponding selected entry.
     */
    protected void openList() {
        setFilter();
        getKeylistList().startEditing();
        getKeylistList().open(getEditorComponent());

        String text = editorComponent.getText();
        getKeylistList().setSelectedValue(text, true);

        // The pointer is placed a third of the field width into the selected row and 6 pixels
        // below its top. For example, a list at (100, 500), a row at (0, 40) and a width of 90
        // give (130, 546).
        Dimension dim = editorComponent.getSize();
        Point screenLocation = getKeylistList().getLocationOnScreen();
        Point selectionSreenLocation = getKeylistList().indexToLocation(getKeylistList().getSelectedIndex());
        // indexToLocation returns null when nothing is selected, and then the pointer is not
        // moved.
        if (selectionSreenLocation != null) {
            try {
                // move the mouse pointer onto the selected entry
                new Robot()
                        .mouseMove(screenLocation.x + selectionSreenLocation.x + dim.width / 3,
                        screenLocation.y + selectionSreenLocation.y + 6);
            } catch (AWTException exc) {
                // A failure to create the Robot only skips moving the pointer. Opening the list
                // goes on.
                logger.warn("ignored Exception", exc);
            }
        }

        // The wildcard is appended and the original text is selected, so the first typed key
        // replaces the text and keeps the wildcard.
        editorComponent.setText(text + XCNFSettings.getInstance().getWildcardSymbol());
        editorComponent.setForeground(XCNFSettings.getInstance().getEditableColor());
        editorComponent.select(0, text.length());
        editorComponent.requestFocusInWindow();

        getKeylistList().addMouseListener(getMouseListener());
        // The status becomes OPEN last, after the list is visible and the listeners are in place.
        editorStatus = Editor.Status.OPEN;
    }

    /**
     * Closes keylistList of values and takes over the selected value.
     */
    public void closeList(boolean requestFocus) {
        getKeylistList().removeMouseListener(getMouseListener());

        // The list selection becomes the value and the field text. A null selection clears the
        // field.
        myValue = getKeylistList().getSelectedValue();
        editorComponent.setText(myValue == null ? null : myValue.toString());
        getKeylistList().close(requestFocus, false);
        getKeylistList().deselect();

        removeFilter();
        editorStatus = Editor.Status.FOCUSED;
    }

    /**
     * Closes keylistList of values without selecting the value under the Cursor.
     */
    private void cancelCloseList() {
        getKeylistList().removeMouseListener(getMouseListener());

        // set editorComponent value
        Keylist<?, ?> keylist = getKeylist();
        // A String in select mode or in an EnumEditor is shown as it is if it is a known display
        // value. Otherwise it is parsed as an Integer key. Any other value is looked up as a key.
        if (!(myValue instanceof String stringValue) || !(isSelectMode || this instanceof EnumEditor)) {
            editorComponent.setText(convertToString(keylist.getValue(myValue)));
        } else {
            if (keylist.getKey(stringValue) != null) {
                editorComponent.setText(stringValue);
            } else {
                editorComponent.setText(convertToString(keylist.getValue(Integer.valueOf(stringValue))));
            }
        }
        getKeylistList().close(false, false);
        getKeylistList().deselect();

        removeFilter();
        editorStatus = Editor.Status.FOCUSED;
    }

    /**
     * Close the keylist_ of values without selecting the value under the Cursor.
     */
    protected void
    closeListOnRestore() {
        getKeylistList().removeMouseListener(getMouseListener());

        // set editorComponent value
        String value = (myValue != null) ? convertToString(getKeylist().getValue(myValue)) : NULL_DEFAULT;
        editorComponent.setText(value);

        getKeylistList().close(false, false);
        getKeylistList().deselect();

        removeFilter();
        editorStatus = Editor.Status.FOCUSED;
    }

    @Override
    protected void
    reOpen() {
        // Deferred to the event queue, so the error dialog and the current close finish before the
        // list opens again.
        SwingUtilities.invokeLater(() -> {
            editorStatus = Editor.Status.FOCUSED;
            processMouse();
        });
    }

    /**
     * Treat the cell editing as the user has clicked with the
     * mouse on the cell and reopen the new editing
     */
    protected void
    processMouse() {
        if (editorStatus != Editor.Status.OPEN) {
            openList();
        }
    }

    /**
     * Make a new value with given displayStr to fit in model.
     */
    @Override
    protected Object
    getNewValue() {
        String value = editorComponent.getText();
        // A leading quote marks a quoted text. The first and last characters are stripped, so
        // 'abc' becomes abc. The last character is removed even if it is not a quote.
        if (value != null && !value.isEmpty() && value.charAt(0) == '\'') {
            value = value.substring(1, value.length() - 1);
        }
        return getKeylist().getKey(value);
    }

    /**
     * Set myValue in the GUI element.
     */
    @Override
    protected void
    setNewValue(Object value) {
        editorComponent.setText(convertToString(getKeylist().getValue(value)));
    }

    /**
     * Creates a copy of this editor sharing the editor component and the keylistList.
     */
    @Override
    public AbstractComboBoxEditor<T>
    makeClone() {
        KeylistEditor<T> clonedEditor = new KeylistEditor<>();
        this.cloneCopy(clonedEditor);

        return clonedEditor;
    }

    private void
    cloneCopy(KeylistEditor<T> clonedEditor) {
        super.cloneCopy(clonedEditor);
        // The clone shares the text field and the list with this editor, so list state and
        // listeners act on both.
        clonedEditor.editorComponent = editorComponent;
        clonedEditor.setKeylistList(keylistList);
    }

    /**
     * Activates distinctModus and, if the keylistList does not exist yet,
     * remembers this to set it at creation of the keylistList
     */
    public void setDistinctModusOn() {
        // Before the list exists, the request is only stored. initEditorComponent applies it when
        // the list is created.
        if (getKeylistList() != null) {
            getKeylistList().setDistinctModusOn();
        } else {
            distinctModusSet = true;
        }
    }

    @Override
    public String
    toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(this)
                .add("keylistName", keylistName)
                .toString();
        // @formatter:on
    }
}
