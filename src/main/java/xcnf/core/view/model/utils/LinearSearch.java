/*
 * Finds the first row of a view model whose cells match a set of column/value conditions, testing
 * rows one by one from a start row. Conditions accumulate through addValue until reset. The
 * findRow(value, column) form clears them first and searches on that single condition. excludedRow
 * is set only while findRowExcl runs.
 */
package xcnf.core.view.model.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/*
 * This class extracts a search pattern that iterates over all rows of a view-model and
 * compares the stored values. Per default the content comparison is run via Objects.equals,
 * or if compareKeys is set, via equals where null values never match.
 * This method of search is slow for large models.
 *
 */
public final class LinearSearch {
    private final ViewModel  myModel;
    private final List<SearchValue>   searchValues = new ArrayList<>();
    private final boolean compareKeys;
    private       int excludedRow = -1;

    public LinearSearch(ViewModel viewModel) {
        this(viewModel, false);
    }

    public LinearSearch(ViewModel viewModel, boolean cmpKeys) {
        myModel     = viewModel;
        this.compareKeys = cmpKeys;
    }

    public void reset() {
        searchValues.clear();
    }

    public void addValue(Object value, int column) {
        searchValues.add(new SearchValue(column, value));
    }

    public void addValue(Object value, String columnName) {
        this.addValue(value, ViewModels.findColumn(myModel, columnName));
    }

    public int findRow(Object value, int column) {
        reset();
        addValue(value, column);
        return findRow();
    }

    public int findRow(Object value, String columnName) {
        return findRow(value, ViewModels.findColumn(myModel, columnName));
    }

    public int findRow(int startRow) {
        // With no conditions nothing can match, so -1 is returned instead of the start row.
        if (searchValues.isEmpty()) {
            return -1;
        }

        int rows = myModel.getRowCount();
        for (int row = startRow; row < rows; ++row) {
            if (excludedRow == row) {
                continue;
            }
            int currentRow = row;
            // A row matches only if every condition holds; allMatch stops at the first failing
            // column.
            boolean allValueEquals = searchValues.stream().allMatch(searchValue -> isValueEquals(searchValue, currentRow));
            if (allValueEquals) return row;
        }

        return -1;
    }

    private boolean isValueEquals(SearchValue searchValue, int row) {
        Object value = myModel.getValueAt(row, searchValue.columnIndex());
        // With compareKeys, a null on either side never matches, so a null search value finds no
        // row. Objects.equals instead lets a null value match a null cell.
        return compareKeys ? keyEquals(value, searchValue.value()) : Objects.equals(value, searchValue.value());
    }

    private static boolean keyEquals(Object key1, Object key2) {
        if (key1 != null && key2 != null) {
            return key1.equals(key2);
        }
        return false;
    }

    public int findRow() {
        return findRow(0);
    }

    /**
     * Searches from row 0 but skips the given row, for example to see whether another row already
     * holds the same values. The exclusion is cleared afterwards so later searches see every row.
     */
    public int findRowExcl(int excluded) {
        excludedRow = excluded;
        int result = findRow(0);
        excludedRow = -1;
        return result;
    }

    private static record SearchValue(int columnIndex, Object value) {}
}
