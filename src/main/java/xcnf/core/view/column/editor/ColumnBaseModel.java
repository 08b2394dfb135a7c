/*
 * Choice base model whose rows stand for the given column descriptors rather than keylist entries:
 * each row holds a selection flag, a sort position and the column label. Ticking a row gives it
 * one more than the highest position among ticked rows. Unticking it moves every later ticked
 * position down by one and sets its own to -1. Only writes to the flag and position columns get
 * through setValueAt.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.util.Objects;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;

public final class ColumnBaseModel extends ChoiceBaseModel {

    private static final long serialVersionUID = 1L;

    @ConfigurableConstructor
    public ColumnBaseModel(
            @ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewContext viewContext) {
        super(viewContext);
    }

    public void setColumnDescs(AbstractColumnDesc[] cds) {
        // The parent's key, sort, valid and leaf columns are turned off; the three columns built
        // below replace them, with column 1 as the sort column.
        this.hasKeyColumn = false;
        this.hasSortColumn = false;
        this.hasValidColumn = false;
        this.hasLeafColumn = false;
        this.myCd = new AbstractColumnDesc[] { createSelColumnDesc(), createSelectedSortColumnDesc(),
                createSymbolColumnDesc() };
        this.mySortIndex = 1;
        this.setColumnDesc(this.myCd);
        this.init(0);
        // Rows come from init(0) and cds is read at each row index, so cds needs at least as many
        // entries as there are rows. Each row starts unticked with its index as sort value.
        int rows = this.getRowCount();
        for (int i = 0; i < rows; i++) {
            super.setValueAt(Boolean.FALSE, i, 0);
            super.setValueAt(i, i, 1);
            super.setValueAt(cds[i].columnLabel, i, 2);
        }
        this.fireTableStructureChanged();
    }

    // **** Edit events ****
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Object oldValue = this.getValueAt(rowIndex, columnIndex);
        // Writing the current value returns early, so re-ticking a ticked row leaves its sort
        // position alone; column 2 writes are dropped, keeping labels fixed.
        if (Objects.equals(oldValue, value)) {
            return;
        }
        switch (columnIndex) {
        case 0:
            super.setValueAt(value, rowIndex, columnIndex);
            // The flag is written before the sort update, so the row already counts as ticked or
            // unticked when the other rows are scanned.
            this.handleSelColumnValue(value, rowIndex);
            break;
        case 1:
            super.setValueAt(value, rowIndex, columnIndex);
            break;
        default:
            break;
        }
    }

    private void handleSelColumnValue(Object value, int rowIndex) {
        if (((Boolean) value)) {
            this.addSelColumnValue(rowIndex);
        } else {
            this.setSelColumnValue(rowIndex);
        }
    }

    private void setSelColumnValue(int rowIndex) {
        // Example: ticked rows at 0, 1 and 2; unticking the row at 1 moves the row at 2 to 1 and
        // sets the unticked row to -1. That row is skipped in the scan because its flag is already
        // FALSE.
        int sortVal = (Integer) this.getValueAt(rowIndex, 1);
        int rows = this.getRowCount();
        for (int i = 0; i < rows; i++) {
            Boolean included = (Boolean) this.getValueAt(i, 0);
            if (included) {
                Integer sort = (Integer) this.getValueAt(i, 1);
                if (sort > sortVal) {
                    this.setValueAt(sort - 1, i, 1);
                }
            }
        }
        this.setValueAt(-1, rowIndex, 1);
    }

    private void addSelColumnValue(int rowIndex) {
        int max = -1;
        int rows = this.getRowCount();
        for (int i = 0; i < rows; i++) {
            Boolean included = (Boolean) this.getValueAt(i, 0);
            if (included) {
                Integer sort = (Integer) this.getValueAt(i, 1);
                if (sort > max) {
                    max = sort;
                }
            }
        }
        // The row itself is already ticked and is included in the scan; with other ticked rows at
        // 0 and 1 and its own value -1 it gets 2, and as the only ticked row holding -1 it gets 0.
        this.setValueAt(max + 1, rowIndex, 1);
    }
}
