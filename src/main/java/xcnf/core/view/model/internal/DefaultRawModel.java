/*
 * Maps the raw-model interface onto a view model by sending each read and write to getViewModel(),
 * which subclasses supply. Deleted and invalid flags are not kept: the queries answer false, the
 * setters do nothing, and the whole-table arrays are all false. The other whole-table accessors
 * build new arrays through the per-cell methods, and the stored row count counts the rows the view
 * model does not report as new.
 */
package xcnf.core.view.model.internal;

import java.util.stream.IntStream;

import xcnf.core.view.model.ViewModel;

/**
 * A raw model that reads and writes through its view model; subclasses only name the view model.
 */
public abstract class DefaultRawModel implements DbiRawModel {

    @Override
    public int getRowCount() {
        return getViewModel().getRowCount();
    }

    @Override
    public int getStoredRowCount() {
        // One isNew call per row; e.g. 5 rows of which 2 are new gives 3.
        return IntStream.range(0, getRowCount()).map(row -> getViewModel().isNew(row) ? 0 : 1).sum();
    }

    @Override
    public boolean isDeleted(int row) {
        // deleted rows are removed from the view model
        return false;
    }

    @Override
    public boolean isInvalid(int row) {
        return false;
    }

    @Override
    public boolean isModified(int row, int columnIndex) {
        return getViewModel().isModified(row, columnIndex);
    }

    @Override
    public boolean isModified(int row, String columnName) {
        // The found index is passed on without the -1 check that SimpleRowInitializer makes for
        // unknown names.
        return isModified(row, getViewModel().findColumn(columnName));
    }

    @Override
    public Object getValue(int rowIndex, int columnIndex) {
        return getViewModel().getValue(rowIndex, columnIndex);
    }

    @Override
    public Object getValue(int rowIndex, String columnName) {
        return getValue(rowIndex, getViewModel().findColumn(columnName));
    }

    @Override
    public void loadValue(Object input, int rowIndex, int columnIndex) {
        getViewModel().setVal(input, rowIndex, columnIndex);
    }

    @Override
    public String getStoreValueFor(int row, int columnIndex) {
        // The column description turns the current cell value into its store form.
        return getViewModel().getColumnDesc(columnIndex).getStoreValueFor(getValue(row, columnIndex));
    }

    @Override
    public boolean[] getDeleted() {
        // A new all-false array with one entry per row on each call.
        return new boolean[getRowCount()];
    }

    @Override
    public boolean[] getInvalid() {
        return new boolean[getRowCount()];
    }

    @Override
    public Object[][] getInternalData() {
        int columns = getViewModel().getColumnCount();
        // Copies every cell into a new rows × columns array; each row array holds getColumnCount
        // values.
        return IntStream.range(0, getRowCount())
                .mapToObj(row -> IntStream.range(0, columns).mapToObj(column -> getValue(row, column)).toArray())
                .toArray(Object[][]::new);
    }

    @Override
    public void setData(int rows, Object[][] data) {
        ViewModel viewModel = getViewModel();
        // The view model is initialised for the row count before any value is set. Each row copies
        // only data[row].length columns, so data needs at least rows entries, and shorter rows
        // leave their remaining columns as init left them.
        viewModel.init(rows);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < data[row].length; column++) {
                viewModel.setVal(data[row][column], row, column);
            }
        }
    }

    @Override
    public boolean[][] getModified() {
        int columns = getViewModel().getColumnCount();
        // Same shape as getInternalData, filled cell by cell from isModified.
        boolean[][] modified = new boolean[getRowCount()][columns];
        for (int row = 0; row < modified.length; row++) {
            for (int column = 0; column < columns; column++) {
                modified[row][column] = isModified(row, column);
            }
        }
        return modified;
    }

    @Override
    public void setDeleted(boolean deleted, int row) {
        // deleted rows are removed from the view model, there is no flag to set
    }

    @Override
    public void setInvalid(boolean invalid, int row) {
        // the view model keeps no invalid flag
    }

    @Override
    public void setInsertBase(int insertBase) {
        getViewModel().setInsertBase(insertBase);
    }

    @Override
    public void setRowModified(boolean modified, int row) {
        ViewModel viewModel = getViewModel();
        // Marks every column of the row, so a row counts as modified through its cells.
        for (int column = 0; column < viewModel.getColumnCount(); column++) {
            viewModel.setModified(modified, row, column);
        }
    }

    @Override
    public Object[] getDbiKey(int valueIndex) {
        // The view model decides which values form the key.
        return getViewModel().getKeys(valueIndex);
    }

    @Override
    public void copyKeyValues(int valueIndex) {
        // the view model copies key values itself when they are set
    }
}
