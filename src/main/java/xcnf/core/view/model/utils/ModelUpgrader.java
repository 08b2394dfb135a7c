/*
 * Brings the rows of a view model's base model into line with a set of keys taken from an SQL
 * query or from another view model. Each static upgrade call builds a fresh instance whose fields
 * carry state between the steps: key columns, source key set and a key-to-row map. Steps run in a
 * fixed order: delete rows whose key is absent from the source, index the remaining rows,
 * optionally copy value columns into matching rows, then insert rows for new keys. Model listeners
 * stay disabled for the whole run and are re-enabled in a finally block.
 */
package xcnf.core.view.model.utils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import xcnf.core.Global;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/*
 * The ModelUpgrader class is used to upgrade the rows of a ViewModel to the keys
 * delivered by a query or by another ViewModel. Rows whose keys are missing in the
 * source are deleted, keys missing in the ViewModel are inserted.
 * It also provides a mechanism to update the values of a ViewModel with the
 * contents of a source ViewModel.
 *
 */
public final class ModelUpgrader {
    private static final ColumnDescDate DATE_COLUMN_DESC = new ColumnDescDate();

    private final ViewModel model;
    private int[]       indexMap;
    private List<Object[]> listOfRowKeys;
    private Map<String, Integer> modelMap;
    private Set<String> resultSet;

    private ModelUpgrader(ViewModel viewModel) {
        model = viewModel;
    }

    public static void upgrade(ViewModel model, String[] columnNames, String query) {
        new ModelUpgrader(model.getBaseModel()).doUpgrade(columnNames, query);
    }

    private void doUpgrade(String[] columnNames, String query) {
        try {
            model.disableListeners(true);
            makeIndexMap(columnNames);
            listOfRowKeys = queryRowKeys(query);
            makeResultTable();
            // Deletion must run before makeModelTable because removing rows shifts row indices,
            // which would leave the map pointing at the wrong rows.
            deleteFromModel();
            makeModelTable();
            insertIntoModel();
        } catch (SQLException exc) {
            Global.err(model.getViewContext(), "can't upgrade view model " + model.getViewDesc().getViewName(),
                          exc);
            return;
        } finally {
            model.disableListeners(false);
        }
    }

    public static void upgrade(ViewModel dstModel, ViewModel srcModel, int[] dstIndex, int[] srcIndex) {
        new ModelUpgrader(dstModel.getBaseModel()).doUpgrade(srcModel, dstIndex, srcIndex);
    }

    private void doUpgrade(ViewModel srcModel, int[] dstIndex, int[] srcIndex) {
        try {
            model.disableListeners(true);
            makeIndexMap();
            makeResultTable(srcModel);
            deleteFromModel();
            makeModelTable();
            if (dstIndex != null) {
                updateModel(dstIndex, srcModel, srcIndex);
            }
            insertIntoModel(dstIndex, srcModel, srcIndex);
        } finally {
            model.disableListeners(false);
        }
    }

    private void makeIndexMap(String [] columnNames) {
        if (indexMap != null) {
            return;
        }
        // The k-th entry is the model column for the k-th name. The query must return its key
        // columns in that same order, since keys are matched by position.
        indexMap = Arrays.stream(columnNames).mapToInt(model::findColumn).toArray();
    }

    private void makeIndexMap() {
        if (indexMap != null) {
            return;
        }
        // The destination's key columns are also read from the source model, so both models need
        // their key columns at the same indices.
        indexMap = model.getKeyIndizes();
    }

    private List<Object[]> queryRowKeys(String query) throws SQLException {
        return SqlExecutor.selectModelAsList(model.getViewContext(), query, indexMap.length);
    }

    private void makeResultTable() {
        resultSet = IntStream.range(0, listOfRowKeys.size()).mapToObj(this::getResultKey).collect(Collectors.toUnmodifiableSet());
    }

    private void makeResultTable(ViewModel srcModel) {
        resultSet = IntStream.range(0, srcModel.getRowCount()).mapToObj(rowIndex -> getResultKey(srcModel, rowIndex)).collect(Collectors.toUnmodifiableSet());
    }

    private String getResultKey(int line) {
        Object[] keys = listOfRowKeys.get(line);
        return joinKeys(Arrays.stream(keys).map(ModelUpgrader::keyToString));
    }

    private String getResultKey(ViewModel srcModel, int row) {
        return joinKeys(Arrays.stream(indexMap).mapToObj(column -> keyToString(srcModel.getValueAt(row, column))));
    }

    private static String joinKeys(Stream<String> keys) {
        return keys.collect(Collectors.joining("/"));
    }

    /**
     * Keys are compared as text: dates go through the date column descriptor's format, null
     * becomes "<null>", and parts are joined with "/". Key values 7 and null therefore give
     * "7/<null>".
     */
    private static String keyToString(Object value) {
        return (value instanceof Date) ? DATE_COLUMN_DESC.formatValue(value) : Objects.toString(value, "<null>");
    }

    private void deleteFromModel() {
        ViewModels.deleteAllMatchingRows(model, row -> !resultSet.contains(getModelKey(row)));
    }

    private void makeModelTable() {
        // toUnmodifiableMap throws IllegalStateException if two remaining rows produce the same
        // key string.
        modelMap = IntStream.range(0, model.getRowCount()).boxed().collect(Collectors.toUnmodifiableMap(this::getModelKey, Function.identity()));
    }

    private String getModelKey(int row) {
        return Arrays.stream(indexMap).mapToObj(columnIndex -> model.getValueAt(row, columnIndex)).map(ModelUpgrader::keyToString).collect(Collectors.joining("/"));
    }

    private void insertIntoModel() {
        int lines = listOfRowKeys.size();

        for(int i = 0; i < lines; ++i) {
            String key = getResultKey(i);
            if (modelMap.get(key) == null) {
                Object[] keys = listOfRowKeys.get(i);
                int row  = model.insertRow();
                for (int k = 0; k < indexMap.length; ++k) {
                    AbstractColumnDesc columnDesc = model.getColumnDesc(indexMap[k]);
                    // Raw query values are converted through the column descriptor's loadValue
                    // before storing. The model-to-model path stores source values as they are.
                    model.setValueAt(columnDesc.loadValue(keys[k]), row, indexMap[k]);
                }
            }
        }
    }

    private void insertIntoModel(int[]dstIndex, ViewModel srcModel, int[] srcIndex) {
        int rows  = srcModel.getRowCount();

        for(int row = 0; row < rows;++row) {
            String key = getResultKey(srcModel, row);
            if (modelMap.get(key) == null) {
                int insertedRow = model.insertRow();
                for (int element : indexMap) {
                    Object value = srcModel.getValueAt(row, element);
                    model.setValueAt(value, insertedRow, element);
                }

                // Value columns are filled here only for newly inserted rows; rows that already
                // existed got them in updateModel.
                if (dstIndex != null) {
                    for (int k = 0; k < dstIndex.length; ++k) {
                        if (dstIndex[k] != -1) {
                            Object value = srcModel.getValueAt(row, srcIndex[k]);
                            model.setValueAt(value, insertedRow, dstIndex[k]);
                        }
                    }
                }
            }
        }
    }

    private void updateModel(int[] dstIndex, ViewModel srcModel, int[] srcIndex) {
        int rows = srcModel.getRowCount();
        for (int i = 0; i < rows; ++i) {
            String key = getResultKey(srcModel, i);
            Integer row = modelMap.get(key);
            if (row != null) {
                for (int k = 0; k < dstIndex.length; ++k) {
                    // A pair with -1 on either side is skipped, so -1 marks a value column with no
                    // counterpart.
                    if (dstIndex[k] != -1 && srcIndex[k] != -1) {
                        Object value = srcModel.getValueAt(i, srcIndex[k]);
                        model.setValueAt(value, row, dstIndex[k]);
                    }
                }
            }
        }
    }
}
