/*
 * Check-box table used by ChoiceDialog that switches between two column layouts over the same
 * ChoiceModel. The expanded layout has a fixed-width check-box column, the column from desc 2, and
 * one column per non-zero info width; the reduced layout is the same without the check-box column.
 * setExpanded swaps the column model and tells the model whether to show all rows. upElement and
 * downElement move the selected row in the model and keep it selected.
 */
package xcnf.core.view.column.editor;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import xcnf.core.swing.JTables;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.SimpleViewTable;

final class ChoiceTable extends SimpleViewTable {
    private static final long serialVersionUID = 1L;
    /**
     * Width of a default JCheckBox; the check-box column is pinned to it through min, max and
     * preferred width.
     */
    private static final int PREFERRED_CHECK_BOX_WIDTH = new JCheckBox().getPreferredSize().width;

    /**
     * Check-box column plus the desc 2 column; info columns start at this index.
     */
    private static final int BASE_COLUMN_COUNT = 2;

    private TableColumn[] expandedTableColumns;
    private TableColumn[] reducedTableColumns;
    private boolean expanded;

    private final int preferredWidth;
    private final int startInfo;
    private final int[] infoWidth;

    public ChoiceTable(ViewModel model, int width, int startInfo, int[] infoWidth) {
        super(model, null, true);
        this.startInfo = startInfo;
        // A null array becomes empty, and the clone keeps later changes by the caller out of this
        // table.
        this.infoWidth = Objects.requireNonNullElseGet(infoWidth, () -> new int[0]).clone();
        this.setDefaultRenderer(null);
        configureChoiceTable();
        this.preferredWidth = width;
        this.setEditingClickCount(1);
        this.setSurrendersFocusOnKeystroke(false);
    }

    @Override
    public void setExpanded(boolean expanded) {
        // The column model is rebuilt first, then the model switches between showing all rows and
        // its reduced row set.
        this.configure(expanded);
        ((ChoiceModel) this.getModel()).showAll(expanded);
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public void upElement() {
        if (this.getSelectionModel().isSelectionEmpty()) {
            return;
        }
        // The model returns the row's new model index, which is selected again so repeated clicks
        // keep moving the same entry; with no selection nothing happens.
        int modelRowIndex = this.getModel().upElement(JTables.selectedModelRowOf(this));
        JTables.selectModelRowOf(this, modelRowIndex, true);
    }

    @Override
    public void downElement() {
        if (this.getSelectionModel().isSelectionEmpty()) {
            return;
        }
        int modelRowIndex = this.getModel().downElement(JTables.selectedModelRowOf(this));
        JTables.selectModelRowOf(this, modelRowIndex, true);
    }

    @Override
    public void configure() {
    }

    private static TableColumn tableColumnOf(AbstractColumnDesc columnDesc, int prefferedWidth) {
        TableColumn tableColumn = new TableColumn(columnDesc.columnIndex);
        tableColumn.setIdentifier(columnDesc.getColumnName());
        tableColumn.setHeaderValue(columnDesc.getColumnLabel());
        tableColumn.setPreferredWidth(prefferedWidth);
        return tableColumn;
    }

    private void configureChoiceTable() {
        ViewModel model = this.getModel();
        AbstractColumnDesc[] columnDescs = model.getAllColumnDescs();

        // A zero width marks an info column that is left out. Example: infoWidth {0, 120, 80} with
        // startInfo 3 gives two info columns from descs 4 and 5, four expanded columns and three
        // reduced ones.
        int infoLength = (int) IntStream.of(this.infoWidth).filter(width -> width != 0).count();

        int columnCount = BASE_COLUMN_COUNT + infoLength;

        this.expandedTableColumns = new TableColumn[columnCount];
        this.reducedTableColumns = new TableColumn[columnCount - 1];

        // This is the only column given a cell editor here: a BooleanEditor built for desc 0.
        TableColumn selTableColumn = tableColumnOf(columnDescs[0], PREFERRED_CHECK_BOX_WIDTH);
        selTableColumn.setMinWidth(PREFERRED_CHECK_BOX_WIDTH);
        selTableColumn.setMaxWidth(PREFERRED_CHECK_BOX_WIDTH);
        selTableColumn.setCellEditor(new BooleanEditor().getEditor(model.getViewContext(), columnDescs[0]));

        this.expandedTableColumns[0] = selTableColumn;
        this.expandedTableColumns[1] = tableColumnOf(columnDescs[2], this.preferredWidth);

        int count = 0;
        for (int i = 0; i < this.infoWidth.length; i++) {
            if (this.infoWidth[i] != 0) {
                AbstractColumnDesc mcd = model.getColumnDesc(i + this.startInfo);
                this.expandedTableColumns[BASE_COLUMN_COUNT + count] = tableColumnOf(mcd, this.infoWidth[i]);
                count++;
            }
        }
        // The reduced array shares the same TableColumn objects, so a width change made in one
        // layout shows in the other.
        for (int i = 1; i < columnCount; i++) {
            this.reducedTableColumns[i - 1] = this.expandedTableColumns[i];
        }

        DefaultTableColumnModel dtcm = new DefaultTableColumnModel();
        addColumnsTo(dtcm, this.reducedTableColumns);
        this.setColumnModel(dtcm);
        // The table starts reduced; ChoiceDialog.init expands it afterwards.
        this.expanded = false;
    }

    private void configure(boolean expanded) {
        DefaultTableColumnModel dtcm = new DefaultTableColumnModel();
        // The preferred widths of the first two expanded columns are restored on each switch.
        this.expandedTableColumns[0].setPreferredWidth(PREFERRED_CHECK_BOX_WIDTH);
        this.expandedTableColumns[1].setPreferredWidth(this.preferredWidth);
        addColumnsTo(dtcm, expanded ? this.expandedTableColumns : this.reducedTableColumns);
        this.setColumnModel(dtcm);
        this.expanded = expanded;
    }

    private static void addColumnsTo(TableColumnModel tableColumnModel, TableColumn[] columnsToAdd) {
        Arrays.stream(columnsToAdd).forEachOrdered(tableColumnModel::addColumn);
    }

    @Override
    public Editor<?> getBaseCellEditor(int columnIndex) {
        // The index is looked up in whichever layout is active, so index 0 is the check-box column
        // only when expanded.
        return (Editor<?>) (this.expanded ? this.expandedTableColumns : this.reducedTableColumns)[columnIndex]
                .getCellEditor();
    }
}
