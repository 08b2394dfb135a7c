package xcnf.core.view.model;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.model.internal.RawModel;

/**
 * Associates line numbers with rows.
 */
public final class LinenoViewModel extends ConfigurableForwardingViewModel {

    /**
     * -1 until configure() runs, so before that no column index matches and every column is
     * forwarded.
     */
    private int linenoColumnIndex = -1;

    @ConfigurableConstructor
    public LinenoViewModel(
            @ConfigurableParameter(jsonField = "delegate") ViewModel delegate) {
        super(delegate);
    }

    /**
     * Convenience initialisation method to dynamically insert the lineno column into
     * backed view. In between configuration the columns have to be adjusted according
     * to new changes. It's mandatory to immediate set the column added to be considered
     * in the columns configuration in order to setup the index correctly.
     */
    @Override
    public void configure() {
        // The delegate must be configured first so getColumnCount() reflects its final column set.
        super.configure();
        // Read before addColumns, so the new column gets the next free index; with 5 delegate
        // columns it becomes index 5.
        linenoColumnIndex = getColumnCount();
        ColumnDescInteger columnDescLineno = ColumnDescs.columnDescIntegerBuilder()
                .columnName("LINENO")
                .build();
        addColumns(new AbstractColumnDesc[] {columnDescLineno});
        // Flagged as added right after insertion so column configuration treats it as a generated
        // column with this index.
        columnDescLineno.setAdded(true);
    }

    private boolean isForwarding(int columnIndex) {
        return columnIndex != linenoColumnIndex;
    }

    /**
     * Direct access to the <code>RawModel</code> as unwrapped database presentation
     * layer is not desired for the line number model, as there is logic applied
     * to generate the lineno column, thus this method is not to be permitted
     * at all. Rather, the <code>getValueAt</code> and <code>setValueAt</code> should
     * be utilised.
     */
    @Override
    public RawModel getRawModel() {
        // Thrown on every call so callers cannot read rows from under the line number logic.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the line number column virtual values next to the forwarding of all
     * subsequent columns.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The line number is one-based: row index 0 shows 1, row index 9 shows 10.
        return isForwarding(columnIndex)
                ? super.getValueAt(rowIndex, columnIndex)
                : Integer.valueOf(rowIndex + 1);
    }

    /**
     * Same as with <code>getValueAt</code>, a differentiation between possible
     * editable lineno column vs. edit changes to subsequent columns has to be made.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (isForwarding(columnIndex)) {
            super.setValueAt(value, rowIndex, columnIndex);
        } else {
            // The line number column is derived from the row position and cannot be written.
            throw new IllegalStateException();
        }
    }

    // Note: To be overridden in order to re-order lineno columns.
    //       Otherwise the lineno values would be out of created order
    //       when sorted from user input.

    @Override
    public boolean sort(int columnIndex, boolean ascending) {
        // Throws on every call, so sorting on this model never reaches the delegate, whatever the
        // column.
        failOnFallbackToCustomSortImplementation();
        return isForwarding(columnIndex) && super.sort(columnIndex, ascending);
    }

    @Override
    public boolean sort(int columnIndex, boolean ascending, boolean ctrl, boolean passThrough) {
        failOnFallbackToCustomSortImplementation();
        return isForwarding(columnIndex) && super.sort(columnIndex, ascending, ctrl, passThrough);
    }

    @Override
    public void sort(int columnIndex, boolean ascending, Object[] list) {
        failOnFallbackToCustomSortImplementation();
        if (isForwarding(columnIndex)) {
            super.sort(columnIndex, ascending, list);
        }
    }

    private static void failOnFallbackToCustomSortImplementation() {
        throw new UnsupportedOperationException("ViewModel backed sorting should be superseded with "
                + "XCNF>11.0 and rather be replaced by means of a TableRowSorter implementation.");
    }
}
