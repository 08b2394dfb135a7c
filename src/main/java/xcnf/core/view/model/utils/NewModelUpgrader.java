/*
 * Synchronises a destination view model's base model with a source model, matching rows on
 * separate key column lists for each side. upgrade builds the source key set, deletes destination
 * rows whose key is missing, indexes the remaining rows by key, copies value columns into matching
 * rows when dstIndex is given, and inserts rows for new keys. Both tables are rebuilt on every
 * call, and listeners stay disabled until the finally block.
 */
package xcnf.core.view.model.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/*
 * The NewModelUpgrader class is used to upgrade the rows of a destination ViewModel
 * to the keys of a source ViewModel, using separate key columns for both models.
 * Rows whose keys are missing in the source are deleted, missing keys are inserted,
 * and the given value columns are copied from the source.
 *
 */
public final class NewModelUpgrader {
    private Map<String, Integer> modelTable;
    private Set<String> resultTable;

    private final ColumnDescDate myDateCd = new ColumnDescDate();

    public void upgrade(ViewModel dstModel, int[] dstKeyIndex,
                        int[] dstIndex, ViewModel srcModel,
                        int[] srcKeyIndex, int[] srcIndex) {
        ViewModel dstBaseModel = dstModel.getBaseModel();
        try {
            dstBaseModel.disableListeners(true);
            makeResultTable(srcModel, srcKeyIndex);
            // Deleting before makeModelTable keeps the stored row numbers valid; deleting
            // afterwards would shift rows under them.
            deleteFromModel(dstBaseModel, dstKeyIndex);
            makeModelTable(dstBaseModel, dstKeyIndex);
            if (dstIndex != null) {
                updateModel(dstBaseModel, dstIndex, srcModel, srcKeyIndex, srcIndex);
            }
            insertIntoModel(dstBaseModel, dstKeyIndex, dstIndex,
                            srcModel, srcKeyIndex, srcIndex);
        } finally {
            dstBaseModel.disableListeners(false);
        }
    }

    private void makeResultTable(ViewModel srcModel, int[] srcKeyIndex) {
        resultTable = new HashSet<>();
        int rows = srcModel.getRowCount();
        for(int i = 0; i < rows;++i) {
            String key = getResultKey(srcModel, i, srcKeyIndex);
            resultTable.add(key);
        }
    }

    /**
     * Each value is formatted and followed by "/", then the last "/" is cut, so values 3 and "x"
     * give "3/x". With an empty key array every row yields the same key.
     */
    private String getResultKey(ViewModel srcModel, int row, int[] keyIndexes) {
        StringBuilder resultKeyBuilder = new StringBuilder();
        for(int column : keyIndexes) {
            resultKeyBuilder.append(format(srcModel.getValueAt(row, column))).append('/');
        }
        if (keyIndexes.length > 0) {
            resultKeyBuilder.setLength(resultKeyBuilder.length() - 1);
        }
        return resultKeyBuilder.toString();
    }

    /**
     * Dates use the date column descriptor's format and null becomes "<null>", so source and
     * destination keys match when their values print the same.
     */
    private String format(Object value) {
        if (value instanceof Date) {
            return myDateCd.formatValue(value);
        }
        return Objects.toString(value, "<null>");
    }

    private void deleteFromModel(ViewModel dstModel, int[] dstKeyIndex) {
        ViewModels.deleteAllMatchingRows(dstModel,
                                         row -> !resultTable.contains(getModelKey(dstModel, row, dstKeyIndex)));
    }

    private void makeModelTable(ViewModel viewModel, int[] keyIndex) {
        modelTable = new HashMap<>();
        int rows = viewModel.getRowCount();
        for(int i = 0; i < rows;++i) {
            String key = getModelKey(viewModel, i, keyIndex);
            // put keeps the last row for a repeated key, so among duplicate destination keys only
            // the last row gets updated.
            modelTable.put(key, i);
        }
    }

    private String getModelKey(ViewModel viewModel, int row, int[] keyIndexes) {
        StringBuilder modelKeyBuilder = new StringBuilder();
        for(int column : keyIndexes) {
            modelKeyBuilder.append(format(viewModel.getValueAt(row, column))).append('/');
        }
        if (keyIndexes.length > 0) {
            modelKeyBuilder.setLength(modelKeyBuilder.length() - 1);
        }
        return modelKeyBuilder.toString();
    }

    private void insertIntoModel(ViewModel dstModel, int[] dstKeyIndex,
                                 int[]dstIndex, ViewModel srcModel,
                                 int[] srcKeyIndex, int[] srcIndex) {
        int rows  = srcModel.getRowCount();

        for(int i = 0; i < rows;++i) {
            String key = getResultKey(srcModel, i, srcKeyIndex);
            if (modelTable.get(key) == null) {
                int row = dstModel.insertRow();
                // Key columns are paired by position, so dstKeyIndex needs at least as many
                // entries as srcKeyIndex.
                for(int k = 0; k < srcKeyIndex.length;++k) {
                    Object value = srcModel.getValueAt(i, srcKeyIndex[k]);
                    dstModel.setValueAt(value, row, dstKeyIndex[k]);
                }

                if (dstIndex != null) {
                    // Only newly inserted rows get value columns here. updateModel ran before
                    // insertion, so it never touched these rows.
                    for(int k = 0; k < dstIndex.length; ++k) {
                        if (dstIndex[k] != -1) {
                            Object value = srcModel.getValueAt(i, srcIndex[k]);
                            dstModel.setValueAt(value, row, dstIndex[k]);
                        }
                    }
                }
            }
        }
    }

    private void updateModel(ViewModel dstModel, int[] dstIndex, ViewModel srcModel, int[] srcKeyIndex, int[] srcIndex) {
        int rows = srcModel.getRowCount();
        for (int i = 0; i < rows; ++i) {
            String key = getResultKey(srcModel, i, srcKeyIndex);
            Integer row = modelTable.get(key);
            if (row != null) {
                for (int k = 0; k < dstIndex.length; ++k) {
                    // A -1 on either side skips that column pair.
                    if (dstIndex[k] != -1 && srcIndex[k] != -1) {
                        Object value = srcModel.getValueAt(i, srcIndex[k]);
                        dstModel.setValueAt(value, row, dstIndex[k]);
                    }
                }
            }
        }
    }
}
