package xcnf.core.view.model.internal;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/*
 * The SortGridColumnModel class is a layer on top of the GridColumnModel class.
 * It adds the two boolean columns "desc" and "ctrl", holding the sortDesc and
 * sortCtrl flags of each column descriptor. A view model's canCtrlSort
 * decides whether the "desc" cell of a row is editable.
 *
 */
@Internal
public final class SortGridColumnModel extends GridColumnModel {
    private static final long serialVersionUID = 1L;
    private ViewModel viewModel;

    public SortGridColumnModel(ViewContext ctx, AbstractColumnDesc[] columnDescs, GridColumnModel.Type type) {
        super(ctx, columnDescs, type);
    }

    public void setModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public int getColumnCount() {
        return 6;
    }

    @Override
    public int findColumn(String name) {
        // Names known to the base model take precedence, so a base column named "desc" or "ctrl"
        // hides the sort columns.
        int index = super.findColumn(name);
        if (index != -1) {
            return index;
        }
        // The sort columns use the fixed indexes 16 and 17, which getColumnName, getColumnClass,
        // getValueAt, setValue and isCellEditable must match.
        return switch (name) {
            case "desc" -> 16;
            case "ctrl" -> 17;
            case null, default -> -1;
        };
    }
    @Override
    public String getColumnName(int columnIndex) {
        // A non-null name from the base model wins, so indexes 16 and 17 reach the switch only
        // when the base model has no name for them.
        String name = super.getColumnName(columnIndex);
        if (name != null) {
            return name;
        }
        String columnName;
        switch (columnIndex) {
        case 16: columnName = "desc";break;
        case 17: columnName = "ctrl";break;
        default: columnName = null; break;
        }
        return columnName;
    }
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        Class<?> columnClass = super.getColumnClass(columnIndex);
        if (columnClass != null) {
            return columnClass;
        }
        Class<?> columnType;
        switch(columnIndex) {
        case 16:
        case 17: columnType = Boolean.class; break;
        default: columnType = null; break;
        }
        return columnType;
    }

    /**
     * Each row stands for one column descriptor, so rowIndex indexes columnDescs.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value;
        switch(columnIndex) {
        case 16: value = columnDescs[rowIndex].sortDesc; break;
        case 17: value = columnDescs[rowIndex].sortCtrl; break;
        default: value = super.getValueAt(rowIndex, columnIndex); break;
        }
        return value;
    }

    @Override
    public void setValue(Object value, int rowIndex, int columnIndex) {
        switch(columnIndex) {
        // Anything other than Boolean.TRUE, including null, stores false.
        case 16: columnDescs[rowIndex].sortDesc = (value instanceof Boolean valueBool && valueBool);break;
        case 17: columnDescs[rowIndex].sortCtrl = (value instanceof Boolean valueBool && valueBool);break;
        default: super.setValue(value, rowIndex, columnIndex);break;
        }
    }

    @Override
    public boolean canCtrlSort(int columnIndex) {
        // Without a view model every column counts as sortable.
        return viewModel == null || viewModel.canCtrlSort(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        boolean editable;
        switch(columnIndex) {
        // The row index is passed as a column index, because each row describes one column.
        case 16: editable = (viewModel == null || viewModel.canCtrlSort(rowIndex));break;
        case 17: editable = true; break;
        default: editable = super.isCellEditable(rowIndex, columnIndex); break;
        }
        return editable;
    }
}
