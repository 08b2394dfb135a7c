/*
 * Installs a row sorter over a sorting view of the view model and picks the header renderer. The
 * constructor wraps the view model in a SorterModel, whose cells pass through each column
 * description's getValueForSort, and hands it to a DefaultRowSorter. The sorter reads column
 * classes from that wrapper to choose between DefaultComparator and the standard comparators.
 * Clicking a sorted column cycles from ascending to descending to unsorted. Subclasses choose the
 * header renderer through useDecoratedTableHeaderCellRenderer.
 */
package xcnf.core.view.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import xcnf.core.swing.AbstractTableHeaderCellRenderer;
import xcnf.core.swing.DefaultTableHeaderCellRenderer;
import xcnf.core.view.column.value.ValueAdapter;
import xcnf.core.view.model.ForwardingViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.utils.DefaultComparator;

/**
 * Simple table view that maps columns to table columns
 */
public class SimpleViewTable extends AbstractViewTable
{

    private static final long serialVersionUID = 1L;

    public SimpleViewTable(ViewModel viewModel, GridColumnModel gridColumnModel, boolean sortable, boolean preview, boolean viewOnly)
    {
        super(viewModel, gridColumnModel, preview, viewOnly);
        setRowSorter(DefaultRowSorter.of(viewModel, sortable));
    }

    /**
     * Builds a table that is neither a preview nor view-only.
     */
    protected SimpleViewTable(ViewModel viewModel, GridColumnModel gridColumnModel, boolean sortable)
    {
        this(viewModel, gridColumnModel, sortable, false, false);
    }

    /**
     * Final so that no subclass override runs when the constructor installs the sorter.
     */
    @Override
    public final void setRowSorter(RowSorter<? extends TableModel> sorter)
    {
        super.setRowSorter(sorter);
    }

    /**
     * Called by the base class, so the result depends on useDecoratedTableHeaderCellRenderer and
     * never on subclass state set later.
     */
    @Override
    protected final TableCellRenderer createTableHeaderRenderer()
    {
        return useDecoratedTableHeaderCellRenderer()
                ? new DecoratedTableHeaderCellRenderer(getTableHeader().getDefaultRenderer())
                : new DefaultTableHeaderCellRenderer();
    }

    /**
     * Hook for subclasses; returning true wraps the header's current default renderer instead of
     * using DefaultTableHeaderCellRenderer.
     */
    protected boolean useDecoratedTableHeaderCellRenderer()
    {
        return false;
    }

    /**
     * Header renderer that delegates to the header's own default renderer and centres its text
     * when that renderer is a DefaultTableCellRenderer.
     */
    private static final class DecoratedTableHeaderCellRenderer extends AbstractTableHeaderCellRenderer
    {
        private DecoratedTableHeaderCellRenderer(TableCellRenderer tableHeaderDefaultRenderer)
        {
            super(tableHeaderDefaultRenderer);
            if (delegate() instanceof DefaultTableCellRenderer) {
                ((DefaultTableCellRenderer) delegate()).setHorizontalAlignment(SwingConstants.CENTER);
            }
        }
    }

    /**
     * ViewModel that delegates the view data and transforms it for the rowsorter / tablemodel
     */
    private static final class SorterModel extends ForwardingViewModel.SimpleForwardingViewModel
    {

        protected SorterModel(ViewModel delegate)
        {
            super(delegate);
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            // The sort value is derived from the raw cell value by the column description, so the
            // sorter compares these values rather than the displayed ones.
            return getColumnDesc(column).getValueForSort(row, super.getValueAt(row, column));
        }

        @Override
        public Class<?> getColumnClass(int column)
        {
            // Scans the rows in order and takes the runtime class of the first non-null sort
            // value, e.g. null, 5 gives Integer; with no rows or only nulls, the delegate's
            // declared class is used.
            Optional<Class<?>> oClass = IntStream.range(0, getRowCount())
                    .mapToObj(row -> getValueAt(row, column))
                    .filter(Objects::nonNull)
                    .findFirst()
                    .map(Object::getClass);
            return oClass.isPresent() ? oClass.get() : super.getColumnClass(column);
        }

    }

    /**
     * RowSorter using the {@link DefaultComparator} for value adapter columns; a third toggle on a
     * descending column removes the sorting.
     */
    private static final class DefaultRowSorter extends TableRowSorter<SorterModel>
    {

        private final boolean sort;

        private DefaultRowSorter(SorterModel model, boolean sort)
        {
            super(model);
            this.sort = sort;
        }

        /** Factory method */
        private static DefaultRowSorter of(ViewModel viewModel, boolean sort)
        {
            return new DefaultRowSorter(new SorterModel(viewModel), sort);
        }

        /**
         * Only the first sort key is checked; an out-of-range or unsortable column goes straight
         * to the standard toggle.
         */
        @Override
        public void toggleSortOrder(int column)
        {
            if (column >= 0 && column < getModelWrapper().getColumnCount() && isSortable(column)) {
                List<? extends SortKey> keys = new ArrayList<>(getSortKeys());
                if (!keys.isEmpty()) {
                    SortKey sortKey = keys.get(0);
                    if (sortKey.getColumn() == column
                            && sortKey.getSortOrder() == SortOrder.DESCENDING) {
                        // Third click: a column already sorted descending loses all sort keys, so
                        // the rows return to model order.
                        setSortKeys(null);
                        return;
                    }
                }
            }
            super.toggleSortOrder(column);
        }

        @Override
        protected boolean useToString(int column)
        {
            // ValueAdapter columns are compared as objects, never through their toString text.
            return !ValueAdapter.class.isAssignableFrom(getModel().getColumnClass(column)) && super.useToString(column);
        }

        @Override
        public Comparator<?> getComparator(int column)
        {
            // The class comes from SorterModel.getColumnClass, so the choice follows the first
            // non-null sort value in that column.
            return ValueAdapter.class.isAssignableFrom(getModel().getColumnClass(column)) ? new DefaultComparator()
                    : super.getComparator(column);
        }

        @Override
        public boolean isSortable(int column)
        {
            // With the sort flag false, no column is sortable, and toggleSortOrder falls through
            // to the standard behaviour.
            return sort && super.isSortable(column);
        }

    }

}
