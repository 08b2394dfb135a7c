/*
 * Shows a cell value as a choice from a keylist in a combo box and starts editing from mouse
 * presses on the combo box's text editor or arrow button. The constructor builds a key-to-entry
 * map once. filterComboBox rebuilds the visible items from a fresh entry list and tells the filter
 * decorator about them. init and setEditable replace the arrow button's mouse listeners so that a
 * button press goes through the editing logic instead of the combo box's default popup handling.
 * Subclasses supply the combo box and the decorator, and both must exist before init is called.
 */
package xcnf.core.view.column.field;

import com.google.common.base.Strings;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.SequencedMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.Keylist;
import xcnf.core.swing.ComboBoxFilterDecorator;
import xcnf.core.swing.XJComboBox;
import xcnf.core.view.column.editor.AbstractEditor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

public abstract class AbstractComboBoxKeylistField<K, V> extends AbstractMaskField {

    private static final Logger logger = LoggerFactory.getLogger(AbstractComboBoxKeylistField.class);

    private final Keylist<K, V> keylist;
    private final boolean nullable;
    private final boolean distinctModus;
    private final String tooltipColumnName;
    /**
     * Keeps the order produced by Keylist.Entries.from. When two entries share a key, the merge
     * function keeps the first one, so later duplicates are never returned by lookups. The map is
     * built only in the constructor and is not refreshed by filterComboBox.
     */
    private final SequencedMap<K, Keylist.Entry<K, V>> keyToEntryMap;
    private boolean editable = true;

    protected AbstractComboBoxKeylistField(Keylist<K, V> keylist, boolean nullable, boolean distinctModus,
                                           String tooltipColumnName) {
        this.keylist = keylist;
        this.nullable = nullable;
        this.distinctModus = distinctModus;
        this.tooltipColumnName = tooltipColumnName;
        var keylistItems = Keylist.Entries.from(keylist, nullable, distinctModus);
        this.keyToEntryMap = Arrays.stream(keylistItems)
                .collect(Collectors.toMap(Keylist.Entry::getKey, Function.identity(),
                        (entry1, entry2) -> entry1,
                        LinkedHashMap::new));
    }

    protected abstract XJComboBox<Keylist.Entry<K, V>> getComboBox();

    protected abstract ComboBoxFilterDecorator<Keylist.Entry<K, V>> getDecorator();

    /**
     * The array follows map order, so it holds one entry per key and can be shorter than the raw
     * entry list.
     */
    protected final Keylist.Entry<K, V>[] getKeylistItems() {
        return keyToEntryMap.sequencedValues().stream()
                .toArray(Keylist.Entry[]::new);
    }

    protected final SequencedMap<K, Keylist.Entry<K, V>> getKeyToEntryMap() {
        return Collections.unmodifiableSequencedMap(keyToEntryMap);
    }

    /**
     * Returns null when the key is null or no tooltip column is configured. Otherwise it reads
     * that column from the keylist's base model at the row the keylist reports for the key.
     */
    final String getTooltipFor(Object key) {
        if (key != null && !Strings.isNullOrEmpty(tooltipColumnName)) {
            ViewModel baseModel = keylist.getBaseModel();
            int row = keylist.getRow(key);
            return ViewModels.getValueAt(baseModel, row, tooltipColumnName, String.class);
        }
        return null;
    }

    /**
     * A repeated call only logs a warning and then runs again, so it adds the listeners a second
     * time.
     */
    @Override
    public final void init() {
        if (initialized)
            logger.warn("The mask field '{}' is initialized more than once which does not conform with the intended lifecycle.", this);
        getComponent().setBackground(XCNFSettings.getInstance().getDisabledColor());
        getComponent().setEnabled(false);
        // Presses are ignored until an editor has been set, so a field without an editor never
        // starts editing from the text part.
        getComponent().getEditor().getEditorComponent().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (getEditor() != null) {
                    onMousePressed(e);
                }
            }
        });

        readdButtonMouseListener();
        getComponent().getEditor().getEditorComponent().addFocusListener(new ComboBoxKeylistFocusListener());
        initialized = true;
    }

    /**
     * Removes every mouse listener on each arrow button, including the combo box's own popup
     * handler, and installs ComboBoxKeylistMouseListener in their place.
     */
    private void readdButtonMouseListener() {
        Stream.of(getComponent().getComponents())
                .filter(AbstractButton.class::isInstance)
                .forEach(button -> {
                    Stream.of(button.getMouseListeners()).forEach(button::removeMouseListener);
                    button.addMouseListener(new ComboBoxKeylistMouseListener());
                });
    }

    /**
     * Remembers the selection before the rebuild. It restores the selection only if it was null or
     * is equal to one of the new items. Example: if the selected entry is missing from the rebuilt
     * list, the selection is left as the rebuild set it.
     */
    public final void filterComboBox() {
        Object selectedItem = getComboBox().getSelectedItem();
        updateProvidedKeylistItems();
        getDecorator().recordProvidedKeylistItems();
        if (selectedItem == null || IntStream.range(0, getComboBox().getItemCount())
                .mapToObj(getComboBox()::getItemAt).anyMatch(selectedItem::equals)) {
            getComboBox().setSelectedItem(selectedItem);
        }
    }

    /**
     * Calls Entries.from again rather than using the stored map, so the combo box reflects the
     * keylist's current state while keyToEntryMap does not.
     */
    private void updateProvidedKeylistItems() {
        getComboBox().removeAllItems();
        Stream.of(Keylist.Entries.from(keylist, nullable, distinctModus))
                .forEach(getComboBox()::addItem);
    }

    /**
     * Looks the key up in the map built at construction and returns null for an unknown key.
     */
    public final Keylist.Entry<K, V> keyToEntryItem(Object key) {
        return keyToEntryMap.get(key);
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Switching on enables the combo box and makes it editable, but switching off only removes
     * focusability. The text editor stays focusable in both cases so that onMousePressed can still
     * select its text. Buttons lose all mouse, focus and key listeners while read-only, and get
     * the custom mouse listener back when editable again.
     */
    @Override
    protected void setEditable(boolean editable) {
        this.editable = editable;
        getComboBox().setFocusable(editable);
        if (editable) {
            getComboBox().setEditable(editable);
            getComboBox().setEnabled(editable);
        }
        if (getComboBox().getEditor().getEditorComponent() instanceof JTextComponent textComponent) {
            textComponent.setEditable(editable);
            textComponent.setFocusable(true);
        }
        Stream.of(getComboBox().getComponents())
                .filter(AbstractButton.class::isInstance)
                .forEach(button -> {
                    button.setEnabled(editable);
                    button.setFocusable(editable);
                    if (!editable) {
                        // Remove button listeners while not editable
                        Stream.of(button.getMouseListeners())
                                .forEach(button::removeMouseListener);
                        Stream.of(button.getFocusListeners())
                                .forEach(button::removeFocusListener);
                        Stream.of(button.getKeyListeners())
                                .forEach(button::removeKeyListener);
                    } else {
                        readdButtonMouseListener();
                    }
                });
    }

    @Override
    public JComboBox<Keylist.Entry<K, V>> getComponent() {
        return getComboBox();
    }

    /**
     * On a read-only field that is not being edited, a press only selects the text, for copying.
     * Otherwise editing starts only when editors are not locked, this field is already editing or
     * the other editor could stop, the field is editable, and a row is loaded. Only then does it
     * begin the edit and open the popup.
     */
    @Override
    protected void onMousePressed(MouseEvent e) {
        if (!isEditing() && !isEditable() && getComboBox().getEditor().getEditorComponent() instanceof JTextComponent textComponent) {
            textComponent.selectAll();
            return;
        }
        if (AbstractEditor.isLocked() || !(isEditing() || EditorControl.stopEditing()))
            return;
        if (!isEditable() || getRow() == -1)
            return;
        setEditing(true);
        doEdit();
        getComboBox().showPopup();
    }

    /**
     * Skips the base handling until a data model has been set through setModel.
     */
    @Override
    protected void onFocusLost(FocusEvent e) {
        if (getDataModel() != null)
            super.onFocusLost(e);
    }

    /**
     * While the popup is open, a button press stops editing and moves focus out of the field. With
     * an editor set, it focuses the text editor and runs the normal press logic. Without an
     * editor, it only opens the popup.
     */
    private final class ComboBoxKeylistMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (getComponent().isPopupVisible()) {
                if (EditorControl.stopEditing()) {
                    getComponent().getEditor().getEditorComponent().transferFocusUpCycle();
                }
            } else if (getEditor() != null) {
                getComponent().getEditor().getEditorComponent().requestFocusInWindow();
                onMousePressed(e);
            } else {
                getComboBox().showPopup();
            }
        }
    }

    /**
     * Forwards focus changes only while editable, so read-only fields neither start edits nor
     * reload values when focus moves.
     */
    private final class ComboBoxKeylistFocusListener implements FocusListener {
        @Override
        public void focusLost(FocusEvent e) {
            if (AbstractComboBoxKeylistField.this.isEditable()) {
                onFocusLost(e);
            }
        }

        @Override
        public void focusGained(FocusEvent e) {
            if (AbstractComboBoxKeylistField.this.isEditable()) {
                onFocusGained(e);
            }
        }
    }

}
