package xcnf.core.keylist;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.view.model.filter.FilterModel;

/**
 * The combo box model of a keylist editor: the values of the keylist's filter model, led by an empty entry (null) if
 * the value may be empty; it follows the changes of the filter model.
 */
final class ComboFilterModel extends AbstractListModel<Object> implements ComboBoxModel<Object>, TableModelListener {

    private static final long serialVersionUID = 1L;

    private transient FilterModel model;
    private int valueIndex;
    private boolean nullable;
    private transient Object selectedItem;

    /**
     * Shows the values of column {@code valueIndex} of {@code model}.
     */
    void setContext(FilterModel model, int valueIndex, boolean nullable) {
        // Unregister from the previous model, so a replaced model no longer fires into this combo
        // box.
        if (this.model != null) {
            this.model.removeTableModelListener(this);
        }
        this.model = model;
        this.valueIndex = valueIndex;
        this.nullable = nullable;
        model.addTableModelListener(this);
        // The event is ignored by tableChanged, so null announces the whole new content.
        tableChanged(null);
    }

    @Override
    public void tableChanged(TableModelEvent event) {
        // Max keeps the range valid on an empty list: size 0 gives 0..0 instead of 0..-1.
        fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
    }

    @Override
    public int getSize() {
        // Before setContext() the list is empty.
        return model == null ? 0 : model.getRowCount() + (nullable ? 1 : 0);
    }

    @Override
    public Object getElementAt(int index) {
        // With the leading empty entry, index 0 maps to row -1 and gives null; index 3 gives model
        // row 2.
        int row = nullable ? index - 1 : index;
        return row < 0 ? null : model.getValueAt(row, valueIndex);
    }

    @Override
    public void setSelectedItem(Object item) {
        selectedItem = item;
        // The range -1..-1 marks a change of the selection, not of the content.
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }
}
