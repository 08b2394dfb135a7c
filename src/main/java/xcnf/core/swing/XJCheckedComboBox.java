package xcnf.core.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Swing check box combo box provides a combo box which contains checked items. Behavior of a check box combo box is
 * similar to a drop down list. But the mouse is clickable as checkbox, too.
 *
 * @param <E> The type of the items in the check box combo.
 * @see javax.swing.JComboBox
 */
public class XJCheckedComboBox<E> extends XJComboBox<E> {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(XJCheckedComboBox.class);

    /**
     * Tracks whether the popup is closing. The flag is set on close or cancel and cleared on open,
     * so the action listener installed in updateUI ignores the action event that arrives while the
     * popup goes away and toggles items only while it is open.
     */
    private final PopupMenuListener popupMenuListener = new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {
            XJCheckedComboBox.this.popupMenuWillBecomeInvisibleOrCanceled = false;
        }

        @Override
        public void popupMenuWillBecomeInvisible(final PopupMenuEvent event) {
            logger.atTrace().log("popup menu will become invisible");
            XJCheckedComboBox.this.popupMenuWillBecomeInvisibleOrCanceled = true;
        }

        @Override
        public void popupMenuCanceled(final PopupMenuEvent event) {
            logger.atTrace().log("popup menu canceled");
            XJCheckedComboBox.this.popupMenuWillBecomeInvisibleOrCanceled = true;
        }
    };

    /**
     * Checked items, kept apart from the combo's single selected item. Membership relies on the
     * items' equals and hashCode; display order always comes from the model, never from this set.
     */
    private final Set<E> selectedItems = new HashSet<>();

    private boolean popupMenuWillBecomeInvisibleOrCanceled;
    /**
     * Set after a mouse toggle while the popup is showing; the next setPopupVisible call is then
     * swallowed once, so the popup stays open for further checks.
     */
    private boolean keepOpen;
    private transient ActionListener listener;
    private String itemDelimiter = " | ";

    /**
     * Constructor.
     */
    public XJCheckedComboBox() {
        this(new DefaultComboBoxModel<>());
    }

    /**
     * Constructor.
     *
     * @param initialItems The initial items.
     */
    public XJCheckedComboBox(final E[] initialItems) {
        this(new DefaultComboBoxModel<>(initialItems));
    }

    /**
     * Constructor.
     *
     * @param initialModel The initial combo box model to use.
     */
    public XJCheckedComboBox(final ComboBoxModel<E> initialModel) {
        super(initialModel);
        setRenderer(new CheckBoxCellRenderer(getRenderer()));
        // With the popup closed, Up and Down open it and are consumed instead of moving the
        // selection.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent event) {
                if (isPopupVisible()) {
                    return;
                }
                switch (event.getKeyCode()) {
                    case KeyEvent.VK_UP, KeyEvent.VK_DOWN -> {
                        event.consume();
                        setPopupVisible(true);
                    }
                    default -> {
                    }
                }
            }
        });
    }

    public final String getItemDelimiter() {
        return itemDelimiter;
    }

    /**
     * A null delimiter makes getCheckedItemString throw NullPointerException.
     */
    public final void setItemDelimiter(final String itemDelimiter) {
        this.itemDelimiter = itemDelimiter;
    }

    /**
     * Sets the renderer. This method cannot be overridden, as the constructor installs the check box cell renderer
     * through it.
     *
     * @param aRenderer From parent class.
     */
    @Override
    public final void setRenderer(final ListCellRenderer<? super E> aRenderer) {
        super.setRenderer(aRenderer);
    }

    /**
     * Returns the checked items in the order of the model.
     *
     * @return The checked items of this check box combo.
     */
    @Override
    public Object[] getSelectedObjects() {
        final ComboBoxModel<E> model = getModel();
        // Checked items missing from the model are left out, and an empty model yields an empty
        // array.
        return IntStream.range(0, model.getSize())
                .mapToObj(model::getElementAt)
                .filter(this::isSelected)
                .toArray();
    }

    public boolean isSelected(final E value) {
        return selectedItems.contains(value);
    }

    /**
     * List.of throws NullPointerException on a null array or a null element. A repeated element
     * makes the sizes differ, so the set is rebuilt, with the same result.
     */
    public void setSelectedItems(final E[] selectedItems) {
        final var selectedItemList = List.of(selectedItems);
        logger.atTrace().setMessage("old selection: {}").addArgument(() -> List.of(getSelectedObjects())).log();
        logger.atTrace().log("new selection: {}", selectedItemList);
        if (this.selectedItems.size() != selectedItemList.size() || !this.selectedItems.containsAll(selectedItemList)) {
            this.selectedItems.clear();
            selectedItemList.forEach(this.selectedItems::add);
            final var recentSelectedItem = getSelectedItem();
            // Clearing and then reselecting fires a selection change even when the item is
            // unchanged, so the display row, rendered from the checked set, repaints. With an
            // empty model the index stays -1.
            super.setSelectedIndex(-1); // force refreshing
            if (getModel().getSize() > 0) {
                super.setSelectedItem(recentSelectedItem != null ? recentSelectedItem : getModel().getElementAt(0));
            }
        }
    }

    /**
     * Read-only live view; it shows later toggles without copying.
     */
    public Set<E> getSelectedItems() {
        return Collections.unmodifiableSet(selectedItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUI() {
        // Removing the old listener first keeps one listener per instance across look-and-feel
        // changes. The first call finds none to remove.
        removeActionListener(listener);
        super.updateUI();
        listener = evt -> {
            // Only events carrying the button-1 modifier toggle, so keyboard-driven action events
            // leave the checked set unchanged.
            if (!popupMenuWillBecomeInvisibleOrCanceled && (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                logger.atTrace().log("update item source on mouse event: {}", evt);
                updateItem(getSelectedIndex());
                keepOpen = isPopupVisible();
            }
        };
        addActionListener(listener);
        // SPACE toggles the highlighted item while the combo itself has focus.
        getInputMap(0).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "checkbox-select");
        getActionMap().put("checkbox-select", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent evt) {
                // Toggles only when the UI's first accessible child is a ComboPopup; updateItem
                // also requires the popup to be visible.
                final Accessible accessible = getAccessibleContext().getAccessibleChild(0);
                if (accessible instanceof ComboPopup) {
                    logger.atTrace().log("update item source on SPACE key typed: {}", evt);
                    updateItem(getSelectedIndex());
                }
            }
        });
    }

    private void updateItem(final int index) {
        // Index -1 or a hidden popup makes this a no-op.
        if (index != -1 && isPopupVisible()) {
            final E item = getItemAt(index);
            if (item == null) {
                throw new IllegalStateException("This should not happen!");
            } else {
                logger.atTrace().setMessage("{}: {}").addArgument(() ->
                        selectedItems.contains(item) ? "remove" : "add").addArgument(item).log();
                // remove returns false when the item was absent, so one call flips membership.
                if (!selectedItems.remove(item)) {
                    selectedItems.add(item);
                }
                // Deselecting first forces a change event even when the same item is reselected,
                // so the checked state repaints.
                super.setSelectedIndex(-1);
                super.setSelectedItem(item);
            }
        }
    }

    /**
     * Sets the visibility of the popup.  Use {@code isPopupvisible} to determine if the popup is currently visible
     *
     * @param visible Set to true to make the popup visible, or false to hide it.
     */
    @Override
    public void setPopupVisible(final boolean visible) {
        // The keepOpen flag cancels exactly one request, whether to show or to hide.
        if (keepOpen) {
            keepOpen = false;
        } else {
            if (visible) {
                addPopupMenuListener(popupMenuListener);
            } else {
                removePopupMenuListener(popupMenuListener);
            }
            super.setPopupVisible(visible);
        }
    }

    /**
     * With items "a" and "b" checked and the default delimiter, this gives "a | b"; with none
     * checked it gives "".
     */
    public String getCheckedItemString() {
        return Arrays.stream(getSelectedObjects())
                .map(String::valueOf)
                .collect(Collectors.joining(itemDelimiter));
    }

    /**
     * The internal cell renderer.
     */
    private final class CheckBoxCellRenderer extends ForwardingListCellRenderer.SimpleForwardingListCellRenderer<E> {
        /**
         * Used for rendering the checked items text when the delegate renderer doesn't return a label.
         */
        private final JLabel label;

        /**
         * Used for rendering the drop down item.
         */
        private final JCheckBox check;

        /**
         * Constructor.
         */
        CheckBoxCellRenderer(final ListCellRenderer<? super E> initialDefaultListCellRenderer) {
            super(initialDefaultListCellRenderer);
            label = new JLabel(" ");
            check = new JCheckBox(" ");
        }

        /**
         * returns the component.
         *
         * @param list         a list object
         * @param value        an item in the given list
         * @param index        the item's index in the list
         * @param isSelected   is the item selected within the list
         * @param cellHasFocus does the item within the list has the focus.
         *
         * @return always the component configured with the delivered parameters.
         */
        @Override
        public Component getListCellRendererComponent(final JList<? extends E> list, final E value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            // A negative index is the combo's own display area, which shows all checked items
            // instead of the single selection.
            if (index < 0) {
                final String txt = getCheckedItemString();
                final Component component = super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);
                // Reuses the delegate's label to keep its look-and-feel styling, falling back to
                // the private label otherwise.
                final JLabel renderedLabel = component instanceof JLabel rendererLabel ? rendererLabel : label;
                // A single space keeps the row at normal text height when nothing is checked.
                renderedLabel.setText(txt.isEmpty() ? " " : txt);
                return renderedLabel;
            } else {
                // Copies the list's orientation onto the combo.
                XJCheckedComboBox.this.setComponentOrientation(list.getComponentOrientation());
                check.setText(Objects.toString(value, ""));
                check.setSelected(XJCheckedComboBox.this.isSelected(value));
                if (isSelected) {
                    check.setBackground(list.getSelectionBackground());
                    check.setForeground(list.getSelectionForeground()); // selected row foreground color
                } else {
                    check.setBackground(list.getBackground());
                    check.setForeground(list.getForeground()); // row foreground color
                }
                return check;
            }
        }
    }
}
