/*
 * Filters a table column by a yes/no value chosen in a combobox in the centre of the panel, while
 * the inherited toggle button switches the filter on and off. parseParams or initValue set the
 * value, initControl builds the combobox to show it, and setModel applies the filter once a model
 * is attached, provided the filter was configured as enabled. Turning the toggle on hands the
 * selected boolean to filterModel.enableSelector and re-evaluates; turning it off disables the
 * selector. reset returns to the value captured by parseParams.
 */
package xcnf.core.view.panel.filter;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import xcnf.core.Labels;
import xcnf.core.annotation.Internal;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJAutoCompleteComboBox;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;

/**
 * Filter panel containing the components for boolean selectors.
 */
@Internal
public final class BooleanListFilter extends AbstractFilter {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * boolean value true
     */
    private static final String ITEM_TRUE = Labels.yesLabel();

    /**
     * boolean value false
     */
    private static final String ITEM_FALSE = Labels.noLabel();

    /**
     * Combobox with the yes/no items.
     */
    private XJAutoCompleteComboBox<String> combobox;

    /**
     * Initial value.
     */
    private boolean initialValue;

    /**
     * Current value.
     */
    private boolean value;

    /**
     * Create a Filter for BooleanColumn.
     *
     * @param label
     *            the column name
     */
    BooleanListFilter(String label) {
        super(label);
    }

    /**
     * Converts a boolean into the matching combobox item.
     *
     * @return the yes item for true, the no item for false
     */
    private static final String itemOf(boolean value) {
        return (value) ? ITEM_TRUE : ITEM_FALSE;
    }

    /**
     * Convert String into boolean.
     *
     * @param item
     * @return return true if the parameter item equals the yes item.
     */
    private static final boolean booleanOf(String item) {
        // Any string other than the yes label, including null, yields false.
        return ITEM_TRUE.equals(item);
    }

    @Override
    public void parseParams(List<String> params) {

        // Params are positional: index 0 is the initial value, index 1 the enabled flag; any value
        // other than "0" counts as true. A list with a single entry leaves the filter disabled,
        // as an empty list does.
        boolean enabled;
        if (!params.isEmpty()) {
            String designatedInitialValue = params.get(0);
            String enabledStatus = (params.size() > 1) ? params.get(1) : "0";
            value = !"0".equals(designatedInitialValue);
            enabled = !"0".equals(enabledStatus);
        } else {
            enabled = false;
        }

        // The combobox is built only after value has been read, so it starts out showing the
        // parsed value; initialValue is taken afterwards and is what reset returns to. With an
        // empty list, value keeps whatever it held before.
        initControl(enabled);
        initialValue = value;
    }

    @Override
    protected AbstractSelector addSelector() {
        return filterModel.addSelector(columnIndex, 2);
    }

    @Override
    protected void initControl(boolean enabled) {

        // Recorded here for isInitiallyEnabled, setModel and reset, which read it later.
        myEnabled = enabled;

        combobox = new XJAutoCompleteComboBox<>(
                new String[] { ITEM_TRUE, ITEM_FALSE }) {

            /**
             * serialVersionUID
             */
            private static final long serialVersionUID = 1L;

            @Override
            protected void processMouseEvent(MouseEvent event) {

                // Right clicks are dispatched to the parent container and are not processed by the
                // combobox itself.
                if (SwingUtilities.isRightMouseButton(event)) {
                    getParent().dispatchEvent(event);
                    return;
                }

                super.processMouseEvent(event);

            }

            @Override
            public void setEnabled(boolean enabled) {
                // Enabling is mapped to editability only, and the Swing enabled state is never
                // changed, so the box keeps receiving mouse events while the filter is off; the
                // press listener below depends on that.
                setEditable(enabled);
            }

            @Override
            public boolean isEnabled() {
                return isEditable();
            }

        };
        combobox.setDefaultItem(ITEM_TRUE);
        combobox.setSelectedItem(itemOf(value));
        // The box starts switched off, and the item listener below ignores selection changes until
        // something enables it.
        combobox.setEnabled(false);

        add(combobox, BorderLayout.CENTER);

        combobox.addItemListener(ev -> {
            // Programmatic setSelectedItem calls made while the box is disabled therefore never
            // reach boxAction.
            if (combobox.isEnabled()) {
                boxAction();
            }
        });
        combobox.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                // A press while the toggle button is off flips the shown item and clicks the
                // toggle button, so clicking a switched-off box turns the filter on.
                if (!toggleButton.isSelected()) {
                    combobox.setSelectedItem(itemOf(!booleanOf((String) combobox.getSelectedItem())));
                    toggleButton.doClick();
                }
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                // A release only acts once the box has been enabled.
                if (combobox.isEnabled()) {
                    boxAction();
                }
            }
        });
    }

    @Override
    public void initValue(String initValue) {
        // Same rule as parseParams: "0" means no, and anything else, for example "1", means yes.
        value = !"0".equals(initValue);
        combobox.setSelectedItem(itemOf(value));

        // The selector is only updated when hasFilterStatus reports true; otherwise only the shown
        // item changes.
        if (hasFilterStatus()) {
            filterModel.enableSelector(selector, Boolean.valueOf(value));
        }

    }

    @Override
    public void setModel(JTable table, FilterModel model, EditDesc editDesc) {
        // The superclass call comes first, and boxAction below is only reached when myEnabled was
        // set by parseParams.
        super.setModel(table, model, editDesc);
        if (myEnabled) {
            // inverted here, boxAction inverts it back when activating the filter
            boolean newVal = booleanOf((String) combobox.getSelectedItem());
            combobox.setSelectedItem(itemOf(!newVal));
            boxAction();
        }
    }

    /**
     * Activates or updates the filter from the combobox. If the toggle button is off, it is
     * switched on and the shown item is inverted before use: with Yes showing, the filter becomes
     * active with false and No is shown. If the toggle is already on, the shown item is used as it
     * is.
     */
    private void boxAction() {
        // Nothing changes if EditorControl.stopEditing returns false.
        if (!EditorControl.stopEditing()) {
            return;
        }

        // Enabling the box lets later selection changes and releases reach boxAction through the
        // listeners.
        combobox.setEnabled(true);
        boolean valueToSet;
        if (!toggleButton.isSelected()) {
            // setSelected changes the button state without firing an action, unlike the doClick in
            // the press listener.
            toggleButton.setSelected(true);
            boolean newVal = booleanOf((String) combobox.getSelectedItem());
            combobox.setSelectedItem(itemOf(!newVal));
            valueToSet = !newVal;
        } else {
            valueToSet = booleanOf((String) combobox.getSelectedItem());
        }
        updateFilter(valueToSet);
    }

    @Override
    protected int doToggle() {
        // Switching on feeds the shown item to the selector and evaluates against the row that
        // JTables.selectedModelRowOf derives from myJTable. Switching off disables both the box
        // and the selector and evaluates without arguments.
        if (toggleButton.isSelected()) {
            combobox.setEnabled(true);
            filterModel.enableSelector(selector,
                    Boolean.valueOf(booleanOf((String) combobox.getSelectedItem())));
            return filterModel.evaluate(selector, JTables.selectedModelRowOf(myJTable));
        }

        combobox.setEnabled(false);
        filterModel.disableSelector(selector);

        return filterModel.evaluate();
    }

    @Override
    protected boolean isInitiallyEnabled() {
        return myEnabled;
    }

    @Override
    public void reset() {
        // Returns to the value captured by parseParams, not one set later by initValue, and
        // re-applies or removes the selector according to myEnabled before the superclass reset
        // runs.
        combobox.setSelectedItem(itemOf(initialValue));

        if (myEnabled) {
            filterModel.enableSelector(selector, Boolean.valueOf(initialValue));
        } else {
            filterModel.disableSelector(selector);
        }

        super.reset();
    }
}
