/*
 * Presents an array of SelectorDesc entries as a fixed fourteen-column in-memory table, one row
 * per descriptor. Most columns are read-only views of descriptor fields, the four flag columns are
 * constants, and only the mask pane and mask position can be edited. Edits go straight into the
 * descriptor objects and set a modified flag. save writes all descriptors back through
 * SelectorDesc.saveAll and clears that flag. The names MASK_PANE, MASK_POSITION, Att and P match
 * the columns CnfView wraps its column model with.
 */
package xcnf.core.view.panel;

import java.io.IOException;
import java.sql.SQLException;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.SimpleDbi;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.model.AbstractInMemoryViewModel;

final class CriteriaModel extends AbstractInMemoryViewModel
{

    private static final long serialVersionUID = 1L;

    /**
     * Column indexes 0 to 13; getColumnCount, getColumnName, getColumnClass, getValueAt and
     * isCellEditable all depend on them, so a new column must be added to each of these.
     */
    private static final int VIEW_NAME = 0;

    private static final int CRITERIA_LABEL = 1;

    private static final int SQL_TEMPLATE = 2;

    private static final int CRITERIA_NAME = 3;

    private static final int EDITOR_TYPE = 4;

    private static final int EDITOR_PARAMS = 5;

    private static final int PANE_TYPE = 6;

    private static final int MASK_PANE = 7;

    private static final int MASK_POSITION = 8;

    private static final int PANE_PARAMS = 9;

    private static final int IS_VIRTUAL_COLUMN = 10;

    private static final int IS_DEPENDENT_COLUMN = 11;

    private static final int SLAVE = 12;

    private static final int P = 13;

    private static final SelectorDesc[] NULL_SELECTOR_DESC =
        new SelectorDesc[0];

    private final Dbi dbi;

    private final SelectorDesc[] selectorDescs;

    /**
     * Set by any accepted edit and cleared only by a successful save.
     */
    private boolean myMod;

    public CriteriaModel(
        final SelectorDesc[] theSelectorDescs,
        final ViewContext ctx)
    {
        super();

        // Null becomes an empty array and zero rows; clone copies only the array, so the
        // descriptor objects are shared with the caller and edits change them too.
        this.selectorDescs =
            theSelectorDescs == null ? NULL_SELECTOR_DESC
                : theSelectorDescs.clone();
        // Own Dbi made here; setDbi refuses any replacement, so this one stays in place.
        this.dbi = new SimpleDbi(false);
        setViewContext(ctx);
    }

    @Override
    public Dbi getDbi()
    {

        return this.dbi;

    }

    @Override
    @Deprecated(forRemoval = false)
    public void setDbi(final Dbi dbi)
    {

        throw new UnsupportedOperationException();

    }

    @Override
    public void save(final boolean commit) throws IOException
    {

        try
        {
            // Writes every descriptor, edited or not; on SQLException the flag stays set and the
            // error is rethrown wrapped in an IOException.
            SelectorDesc
                .saveAll(getViewContext(),
                    this.selectorDescs);
            this.myMod = false;
        }
        catch (final SQLException exc)
        {
            throw new IOException(exc);
        }
    }

    @Override
    public boolean isModified()
    {

        return this.myMod;

    }

    @Override
    public int getColumnCount()
    {

        // Must equal the number of index constants: 14 for indexes 0 to 13.
        return 14;

    }

    @Override
    public int getRowCount()
    {

        return this.selectorDescs.length;

    }

    @Override
    public int findColumn(final String fieldName)
    {

        // Linear scan with exact name comparison; "MASK_POSITION" gives 8, while an unknown or
        // null name gives -1.
        for (int i = 0, size = getColumnCount(); i < size; ++i)
        {
            final String columnName =
                getColumnName(i);
            if ((columnName != null)
                && columnName.equals(fieldName))
            {
                return i;
            }
        }

        return -1;// unknown column entry

    }

    @Override
    public String getColumnName(final int column)
    {
        switch (column)
        {
            case VIEW_NAME:
                return "VIEW_NAME";
            case CRITERIA_LABEL:
                return "Att";
            case SQL_TEMPLATE:
                return "SQL_TEMPLATE";
            case CRITERIA_NAME:
                return "CRITERIA_NAME";
            case EDITOR_TYPE:
                return "EDITOR_TYPE";
            case EDITOR_PARAMS:
                return "EDITOR_PARAMS";
            case PANE_TYPE:
                return "PANE_TYPE";
            case MASK_PANE:
                return "MASK_PANE";
            case MASK_POSITION:
                return "MASK_POSITION";
            case PANE_PARAMS:
                return "PANE_PARAMS";
            case IS_VIRTUAL_COLUMN:
                return "IS_VIRTUAL_COLUMN";
            case IS_DEPENDENT_COLUMN:
                return "IS_DEPENDENT_COLUMN";
            case SLAVE:
                return "SLAVE";
            case P:
                return "P";
        }

        return null;// unknown column entry

    }

    @Override
    public Class<?> getColumnClass(final int col)
    {
        // Text columns fall through to String, the position is Integer, the four flag columns are
        // Boolean, and an index outside 0 to 13 yields null.
        switch (col)// NOSONAR
        {
            case VIEW_NAME:
            case CRITERIA_LABEL:
            case SQL_TEMPLATE:
            case CRITERIA_NAME:
            case EDITOR_TYPE:
            case EDITOR_PARAMS:
                // ignore, no break!
            case PANE_TYPE:
            case MASK_PANE:
            case PANE_PARAMS:
                return String.class;
            case MASK_POSITION:
                return Integer.class;
            case IS_VIRTUAL_COLUMN:
                // ignore, no break!
            case IS_DEPENDENT_COLUMN:
                // ignore, no break!
            case SLAVE:
                // ignore, no break!
            case P:
                return Boolean.class;

        }

        return null;
    }

    @Override
    public Object getValueAt(final int row, final int column)
    {

        // The row must lie within the descriptor array or the array access throws; fields are read
        // live, so edits show at once.
        switch (column)
        {
            case VIEW_NAME:
                return this.selectorDescs[row].viewName;
            case CRITERIA_LABEL:
                return this.selectorDescs[row].columnLabel;
            case SQL_TEMPLATE:
                return this.selectorDescs[row]
                    .getSqlTemplate();
            case CRITERIA_NAME:
                return this.selectorDescs[row].columnName;
            case EDITOR_TYPE:
                return this.selectorDescs[row].editorFactoryType;
            case EDITOR_PARAMS:
                return this.selectorDescs[row].editorFactoryParams;
            case PANE_TYPE:
                return this.selectorDescs[row]
                    .getPaneType();
            case MASK_PANE:
                return this.selectorDescs[row]
                    .getMaskPane();
            case MASK_POSITION:
                return this.selectorDescs[row]
                    .getMaskPosition();
            case PANE_PARAMS:
                return this.selectorDescs[row]
                    .getPaneParams();
            // Virtual, dependent and slave are false and P is true for every row; none of them is
            // stored in the descriptors.
            case IS_VIRTUAL_COLUMN:
                // ignore, no break!
            case IS_DEPENDENT_COLUMN:
                // ignore, no break!
            case SLAVE:
                return Boolean.FALSE;
            case P:
                return Boolean.TRUE;
        }

        return null;// unknown column entry

    }

    @Override
    public void setValueAt(final Object rawValue,
        final int row, final int column)
    {

        // The value is cast to the column's class, so a value of another type throws
        // ClassCastException before anything changes.
        switch (column)
        {
            case MASK_PANE:
                this.selectorDescs[row]
                    .setMaskPane((String) rawValue);
                break;
            case MASK_POSITION:
                this.selectorDescs[row]
                    .setMaskPosition((Integer) rawValue);
                break;
            // Writes to any other column are dropped without marking the model modified or firing
            // an event.
            default:
                return; // ignore.
        }
        // Reached only after a mask edit; records unsaved changes and notifies table listeners for
        // that one cell.
        this.myMod = true;
        fireTableCellUpdated(row, column);

    }

    @Override
    public boolean isCellEditable(final int row,
        final int column)
    {

        // Matches setValueAt: only the two mask columns accept edits, and every other index, valid
        // or not, falls through to false.
        switch (column)
        {
            case MASK_POSITION:
                // ignore, no break!
            case MASK_PANE:
                return true;
            case VIEW_NAME:
                // ignore, no break!
            case CRITERIA_LABEL:
                // ignore, no break!
            case SQL_TEMPLATE:
                // ignore, no break!
            case CRITERIA_NAME:
                // ignore, no break!
            case EDITOR_TYPE:
                // ignore, no break!
            case EDITOR_PARAMS:
                // ignore, no break!
            case PANE_TYPE:
                // ignore, no break!
            case PANE_PARAMS:
        }

        return false;
    }
}
