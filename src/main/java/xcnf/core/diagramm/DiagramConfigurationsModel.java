package xcnf.core.diagramm;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.ExtendedTableModel;

/**
 * A one-row configuration given as a map from column index to value; the columns (names and
 * order) are those of the view model the subclass supplies. Columns missing from the map are null.
 */
public abstract class DiagramConfigurationsModel extends AbstractTableModel implements ExtendedTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Transient fields are not serialized with the table model.
     */
    private final transient ViewContext viewContext;
    private final transient Map<Integer, Object> properties;

    protected DiagramConfigurationsModel(final ViewContext viewContext, final Map<Integer, Object> properties) {
        this.viewContext = viewContext;
        this.properties = properties;
    }

    /**
     * The view model that defines the columns.
     */
    protected abstract ViewModel getViewModel();

    public ViewContext getViewContext() {
        return viewContext;
    }

    @Override
    public int getRowCount() {
        // Always one row; the row argument of getValueAt is ignored.
        return 1;
    }

    @Override
    public int getColumnCount() {
        // Asked of the view model on every call, so getViewModel must work whenever the table
        // queries the model.
        return getViewModel().getColumnCount();
    }

    @Override
    public String getColumnName(final int column) {
        return getViewModel().getColumnDesc(column).getColumnName();
    }

    @Override
    public int findColumn(final String columnName) {
        return getViewModel().findColumn(columnName);
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        // Keyed by column index. A missing index gives null, and the caller's map is read
        // directly, so its later changes show here.
        return properties.get(column);
    }
}
