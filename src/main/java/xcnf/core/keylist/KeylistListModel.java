package xcnf.core.keylist;

import javax.swing.AbstractListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.view.model.filter.FilterModel;

/**
 * The entries of a keylist shown by a {@link KeylistList}, filtered by the text typed into the editor field and
 * refreshed whenever the keylist's model changes.
 */
final class KeylistListModel extends AbstractListModel<String> implements TableModelListener {

    private static final long serialVersionUID = 1L;

    /** The filter model of the keylist. */
    final FilterModel myModel;

    private final transient Keylist<?, ?> keylist;
    private final boolean notNull;
    private final boolean selectModus;
    private boolean distinctModus;
    /**
     * Starts empty: the list shows nothing until the first tableChanged(), which addListener()
     * does not trigger.
     */
    private transient Keylist.Entry<?, ?>[] entries = new Keylist.Entry<?, ?>[0];

    KeylistListModel(Keylist<?, ?> keylist, boolean notNull, boolean selectModus, boolean distinctModus) {
        this.keylist = keylist;
        this.myModel = keylist.getModel();
        this.notNull = notNull;
        this.selectModus = selectModus;
        this.distinctModus = distinctModus;
    }

    /**
     * Pair with removeListener(); until then the filter model holds this list model and keeps
     * notifying it.
     */
    void addListener() {
        myModel.addTableModelListener(this);
    }

    void removeListener() {
        myModel.removeTableModelListener(this);
    }

    /**
     * Reads the entries anew; the empty entry leads when a value may be empty.
     */
    @Override
    public void tableChanged(TableModelEvent event) {
        // Rebuilt from the keylist with the current distinct mode; which rows the event names is
        // ignored.
        entries = Keylist.Entries.from(keylist, isNull(), distinctModus);
        fireContentsChanged(this, 0, Math.max(0, entries.length - 1));
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    /**
     * The text of the entry, as the editors select, read and show it.
     */
    @Override
    public String getElementAt(int index) {
        // The index must be below getSize(); the entries are replaced on each tableChanged().
        return entries[index].toString();
    }

    /**
     * @return whether the list leads with the empty entry: for a nullable value and in select mode
     */
    boolean isNull() {
        // Select mode adds the empty entry even when notNull is set.
        return !notNull || selectModus;
    }

    /**
     * @return the number of rows of the keylist's filter model
     */
    int getRowCount() {
        return myModel.getRowCount();
    }

    /**
     * Shows all entries when the editing starts.
     */
    void startEditing() {
        deselect();
    }

    /**
     * Shows the entries whose text matches the filter.
     */
    void select(String filter) {
        // myModel is the keylist's own filter model, so this filter applies to every user of
        // keylist.getModel(), not only to this list.
        myModel.enableSelector(keylist.getValueSelector(), filter);
        myModel.evaluate();
    }

    /**
     * Drops the text filter.
     */
    void deselect() {
        myModel.disableSelector(keylist.getValueSelector());
        myModel.evaluate();
    }

    void setDistinctModusOn() {
        // Takes effect with the next tableChanged(); the current entries stay.
        distinctModus = true;
    }

    void setDistinctModusOff() {
        distinctModus = false;
    }
}
