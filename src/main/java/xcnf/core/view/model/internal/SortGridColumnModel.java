package xcnf.core.view.model.internal;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/*
 * The SortGridColumnModel class is a layer on top of the GridColumnModel class.
 * It adds the two boolean columns "desc" and "ctrl", holding the sortDesc and
 * sortCtrl flags of each column descriptor. A view model's canCtrlSort
 * decides whether the "ctrl" cell of a row is editable.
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
        // The sort columns are the shown columns 4 and 5 after the four of the base model, which
        // getColumnName, getColumnClass, getValueAt, setValue and isCellEditable must match.
        return switch (name) {
            case "desc" -> 4;
            case "ctrl" -> 5;
            case null, default -> super.findColumn(name);
        };
    }
    @Override
    public String getColumnName(int columnIndex) {
        String columnName;
        switch (columnIndex) {
        case 4: columnName = "desc";break;
        case 5: columnName = "ctrl";break;
        default: columnName = super.getColumnName(columnIndex); break;
        }
        return columnName;
    }
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        Class<?> columnType;
        switch(columnIndex) {
        case 4:
        case 5: columnType = Boolean.class; break;
        default: columnType = super.getColumnClass(columnIndex); break;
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
        case 4: value = columnDescs[rowIndex].sortDesc; break;
        case 5: value = columnDescs[rowIndex].sortCtrl; break;
        default: value = super.getValueAt(rowIndex, columnIndex); break;
        }
        return value;
    }

    @Override
    public void setValue(Object value, int rowIndex, int columnIndex) {
        switch(columnIndex) {
        // Anything other than Boolean.TRUE, including null, stores false.
        case 4: columnDescs[rowIndex].sortDesc = (value instanceof Boolean valueBool && valueBool);break;
        case 5: columnDescs[rowIndex].sortCtrl = (value instanceof Boolean valueBool && valueBool);break;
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
        case 4: editable = true; break;
        case 5: editable = (viewModel == null || viewModel.canCtrlSort(rowIndex));break;
        default: editable = super.isCellEditable(rowIndex, columnIndex); break;
        }
        return editable;
    }
}
