/*
 * Orders rows by their position in a model: upgrade builds a map from a string key of each row's
 * chosen column values to its row index, and compare turns two value arrays into the same kind of
 * key and compares the row indices found. upgrade must run before compare, since the map is only
 * created there.
 */
package xcnf.core.view.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("nls")
public final class MultiListComparator {

    private Map<String, Integer> myHashtable; // table lookup

    private final ViewModel myModel;
    private final int[] myColumnIndex;
    private final int[] mySelected;

    private final Object[] myValue1, myValue2;

    public MultiListComparator(ViewModel model, int[] columnIndex, int[] selected) {
        myModel = model;
        myColumnIndex = columnIndex.clone();
        mySelected = selected == null ? null : selected.clone();
        myValue1 = new Object[myColumnIndex.length];
        myValue2 = new Object[myColumnIndex.length];
    }

    private static String buildKey(ViewModel viewModel, int rowIndex, int[] columnIndices) {
        StringBuilder keyBuilder = new StringBuilder();
        for (int columnIndex : columnIndices) {
            Object value = viewModel.getValueAt(rowIndex, columnIndex);
            // Each value is prefixed with "&%" and nulls become "<null>", so values A and null
            // give "&%A&%<null>"; getKey builds the same format, so lookups only match when the
            // arrays follow the column order used here.
            keyBuilder.append("&%").append(Objects.toString(value, "<null>"));
        }
        return keyBuilder.toString();
    }

    // attempt to transform comparator, which are log(n) per order key, to table
    // lookup, which is o(1) per order key
    void upgrade() {
        int rows = myModel.getRowCount();
        myHashtable = HashMap.newHashMap(rows);
        if (mySelected == null) {
            for (int row = 0; row < rows; ++row) {
                final String key = MultiListComparator.buildKey(myModel, row, myColumnIndex);
                // When two rows give the same key, the later row overwrites the earlier one.
                myHashtable.put(key, row);
            }
        } else {
            for (final int selectedRow : mySelected) {
                // A -1 entry in the selection is skipped and gets no key.
                if (selectedRow == -1) {
                    continue;
                }
                final String key = MultiListComparator.buildKey(myModel, selectedRow, myColumnIndex);
                myHashtable.put(key, selectedRow);
            }
        }
    }

    private static String getKey(Object[] values) {
        StringBuilder keyBuilder = new StringBuilder();
        for (Object value : values) {
            keyBuilder.append("&%").append(Objects.toString(value, "<null>"));
        }
        return keyBuilder.toString();
    }

    int compare(Object[] object1, Object[] object2) {
        final String key1 = getKey(object1);
        final String key2 = getKey(object2);
        return comp(myHashtable.get(key1), myHashtable.get(key2));
    }

    // allow nulls:
    private static int comp(Integer object1, Integer object2) {
        if (object1 == null) {
            // Keys not found in the table sort after all found ones, and two missing keys count as
            // equal; for keys found at rows 3 and 7 the result is negative.
            return object2 == null ? 0 : +1;
        }
        if (object2 == null) {
            return -1;
        }
        return object1.compareTo(object2);
    }

    /**
     * @return the value1
     */
    Object[] getValue1() {
        return myValue1.clone();
    }

    /**
     * @return the value2
     */
    Object[] getValue2() {
        return myValue2.clone();
    }
}
