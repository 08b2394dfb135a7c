/*
 * Filters a table column by several keylist entries the user ticks in a checked combo box, keeping
 * rows whose cell matches any ticked key. setModel reads the column's edit description to choose
 * the keylist, the key type used to parse saved parameters, and one of three selector kinds: plain
 * equality, bitmask overlap or id-set membership. initControl adds the combo and its popup
 * listeners, and closing the popup passes the ticked entries to updateFilter. doToggle switches
 * the selector on or off in the shared filter model and evaluates it again.
 */
package xcnf.core.view.panel.filter;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import xcnf.core.keylist.Keylist;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJCheckedComboBox;
import xcnf.core.view.column.ColumnDescComboBoxKeylist;
import xcnf.core.view.column.ColumnDescIdList;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescKeylistDouble;
import xcnf.core.view.column.ColumnDescKeylistLong;
import xcnf.core.view.column.ColumnDescKeylistText;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;

final class MultipleItemFilter extends AbstractFilter {

    private static final long serialVersionUID = 1L;


    private final XJCheckedComboBox<Keylist.Entry<?, ?>> checkedComboBox = new XJCheckedComboBox<>();


    public MultipleItemFilter(final String label) {
        super(label);
    }


    @Override
    public void parseParams(final List<String> params) {
        // Zero parameters or two and more are accepted, one is not: the last parameter is the
        // on/off flag and any before it are keys to preselect. For example, ["3", "7", "1"]
        // preselects keys 3 and 7 and starts enabled, while ["3", "0"] preselects 3 but starts
        // disabled.
        if (!params.isEmpty() && params.size() == 1) {
            throw new IllegalArgumentException("Expect either no or more than one parameter.");
        }
        // With no parameters, or with a last parameter of "0", the filter starts switched off.
        initControl(!params.isEmpty() && !"0".equals(params.get(params.size() - 1)));
    }

    /**
     * Nothing to do here, as preselection comes from the leading entries of params in setModel.
     */
    @Override
    public void initValue(final String initValue) {
    }

    @Override
    protected AbstractSelector addSelector() {
        // Registers whichever selector setModel last stored in the field.
        return filterModel.addSelector(selector);
    }

    @Override
    public void setModel(final JTable table, final FilterModel filterModel, final EditDesc editDesc,
            final List<String> params) {
        // The first matching case wins, so each description type is taken by the earliest pattern
        // it fits. The key type decides how parameter strings become keys, and the selector class
        // decides the match rule.
        final FilterSettings newFilter = switch (editDesc) {
        case final ColumnDescComboBoxKeylist<?, ?> columnDescComboBoxKeylist -> new FilterSettings(
                columnDescComboBoxKeylist.getKeylist(), Keylist.KeyType.INTEGER,
                new MultipleItemSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescKeylistLong columnDescKeylistLong -> new FilterSettings(columnDescKeylistLong.getKeylist(),
                Keylist.KeyType.LONG, new MultipleItemSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescKeylist<?, ?> columnDescKeylist -> new FilterSettings(columnDescKeylist.getKeylist(),
                Keylist.KeyType.INTEGER, new MultipleItemSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescMultipleChoice columnDescMultipleChoice -> new FilterSettings(
                columnDescMultipleChoice.getKeylist(), Keylist.KeyType.INTEGER,
                new MultipleItemChoiceSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescMultipleChoiceLong columnDescMultipleChoiceLong -> new FilterSettings(
                columnDescMultipleChoiceLong.getKeylist(), Keylist.KeyType.LONG,
                new MultipleItemChoiceSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescKeylistText columnDescKeylistText -> new FilterSettings(
                columnDescKeylistText.getKeylist(), Keylist.KeyType.STRING,
                new MultipleItemSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescKeylistDouble columnDescKeylistDouble -> new FilterSettings(
                columnDescKeylistDouble.getKeylist(), Keylist.KeyType.DOUBLE,
                new MultipleItemSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        case final ColumnDescIdList columnDescIdList -> new FilterSettings(columnDescIdList.getKeylist(),
                columnDescIdList.getKeyType(),
                new MultipleItemIdListSelector(filterModel.getBaseModel(), editDesc.columnIndex));
        // Any other description type is rejected, with the description's text as the message.
        default -> throw new IllegalArgumentException(String.valueOf(editDesc));
        };

        final Keylist<?, ?> keylist = newFilter.keylist();
        this.selector = newFilter.selector();

        // The combo always offers every entry of the keylist, whatever is preselected.
        checkedComboBox.setModel(new DefaultComboBoxModel<>(Keylist.Entries.from(keylist)));
        if (params.size() > 1) {
            final Function<? super String, ? extends Object> mapper = newFilter.keyType().mapper();
            final List<String> anyButLastParameter = params.subList(0, params.size() - 1);
            // Each key string is converted with the key type's mapper, and keys the keylist lacks
            // are dropped without error. For example, with LONG keys and params ["5", "99", "1"]
            // only the entry for 5L is ticked when 99L is unknown.
            checkedComboBox.setSelectedItems(anyButLastParameter.stream().map(String.class::cast)
                    .map(mapper).filter(keylist::containsKey)
                    .map(key -> new Keylist.Entry<>(key, keylist.getValue(key)))
                    .toArray(Keylist.Entry[]::new));
        }

        // The combo is filled before the superclass setup runs; afterwards an enabled filter
        // applies the restored selection right away.
        super.setModel(table, filterModel, editDesc, params);
        if (toggleButton.isSelected()) {
            updateFilter(checkedComboBox.getSelectedItems());
        }
    }

    @Override
    protected void initControl(final boolean enabled) {
        toggleButton.setSelected(enabled);
        add(checkedComboBox, BorderLayout.CENTER);
        checkedComboBox.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent evt) {
                // The ticked entries are applied only when the popup closes, not on each tick.
                updateFilter(checkedComboBox.getSelectedItems());
            }

            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent evt) {
                // Opening the popup switches the filter on.
                if (!toggleButton.isSelected()) {
                    toggleButton.setSelected(true);
                }
            }

            @Override
            public void popupMenuCanceled(final PopupMenuEvent evt) {
            }

        });
    }

    @Override
    protected int doToggle() {
        // Evaluation is given the currently selected model row of the table when enabling; when
        // disabling it runs without a row.
        if (toggleButton.isSelected()) {
            filterModel.enableSelector(selector, checkedComboBox.getSelectedItems());
            return filterModel.evaluate(selector, JTables.selectedModelRowOf(myJTable));
        } else {
            filterModel.disableSelector(selector);
            return filterModel.evaluate();
        }
    }

    /**
     * Matches a row when its cell equals one of the ticked keys.
     */
    private static class MultipleItemSelector extends AbstractSelector {
        public MultipleItemSelector(final ViewModel filteredModel, final int column) {
            super(filteredModel, column);
        }

        @Override
        public boolean match(final int row) {
            // An empty selection matches no row.
            final Set<Keylist.Entry<?, ?>> selectedItems = getSelectorValue();
            final Object rowValue = getDiscriminatorCellValue(row);
            // equals is type-sensitive, so an Integer key never equals a Long cell; this is why
            // setModel picks the key type per description.
            return selectedItems.stream().map(Keylist.Entry::getKey)
                    .anyMatch(key -> key.equals(rowValue));
        }

        @Override
        protected MultipleItemSelector makeEmptyClone() {
            // The copy keeps the model and column but starts without a selector value.
            return new MultipleItemSelector(getModel(), getColumnIndex());
        }
    }

    /**
     * Treats cell and keys as bit flags: a row matches when any ticked key shares a set bit with
     * the cell value.
     */
    private static class MultipleItemChoiceSelector extends AbstractSelector {
        public MultipleItemChoiceSelector(final ViewModel filteredModel, final int column) {
            super(filteredModel, column);
        }

        @Override
        public boolean match(final int row) {
            // A cell that is not a Number counts as 0, so it never matches. For example, a cell of
            // 6 (binary 110) matches ticked key 4 because 4 & 6 = 4, but not key 1.
            final long longValue = getDiscriminatorCellValue(row) instanceof final Number number ? //
                    number.longValue() : 0;
            final Set<Keylist.Entry<?, ?>> selectedItems = getSelectorValue();
            return selectedItems.stream().map(Keylist.Entry::getKey)
                    .filter(Number.class::isInstance)
                    .map(Number.class::cast).mapToLong(Number::longValue)
                    .anyMatch(key -> (key & longValue) != 0);
        }

        @Override
        protected MultipleItemChoiceSelector makeEmptyClone() {
            return new MultipleItemChoiceSelector(getModel(), getColumnIndex());
        }
    }

    /**
     * For cells holding a set of ids: a row matches when its set contains any ticked key.
     */
    private static class MultipleItemIdListSelector extends AbstractSelector {
        public MultipleItemIdListSelector(final ViewModel filteredModel, final int column) {
            super(filteredModel, column);
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean match(final int row) {
            final Set<Keylist.Entry<?, ?>> selectedItems = getSelectorValue();
            final Object rowValue = getDiscriminatorCellValue(row);
            // A null cell matches only when nothing is ticked; a non-null cell is cast to a Set,
            // so any other cell type throws ClassCastException here.
            return rowValue == null && selectedItems.isEmpty() || rowValue != null
                    && selectedItems.stream().map(Keylist.Entry::getKey)
                            .anyMatch(key -> ((Set<Object>) rowValue).stream()
                                    .anyMatch(valueKey -> valueKey.equals(key)));
        }

        @Override
        protected MultipleItemIdListSelector makeEmptyClone() {
            return new MultipleItemIdListSelector(getModel(), getColumnIndex());
        }
    }

    /**
     * Bundles what setModel derives from one edit description: the entries shown, how parameter
     * keys are parsed and the selector that applies them.
     */
    private record FilterSettings(Keylist<?, ?> keylist, Keylist.KeyType keyType,
            AbstractSelector selector) {
    }



}
