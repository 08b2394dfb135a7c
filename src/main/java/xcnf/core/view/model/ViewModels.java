package xcnf.core.view.model;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JLabel;

import xcnf.core.context.XCNFDataSource;
import xcnf.core.jdbc.DbiException;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.util.Lambdas;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.SimpleFilterModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.TableModels;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.updater.UpdaterException;

public final class ViewModels {

    private ViewModels() {
        super();
    }

    /**
     * Completeness predicate test for {@code int[]} selection.
     *
     * @return <code>true</code> if:
     *         <ul>
     *         <li>for each row i in <code>selection</code>, and
     *         <li>for each column j of <code>viewModel</code>, where <code>viewModel.isNotNull(0, j)</code>,
     *         then a value of column j is not {@code null}.
     *         </ul>
     */
    public static BiPredicate<ViewModel, int[]> completness() {
        return Completeness.INSTANCE;
    }

    static final class Completeness implements BiPredicate<ViewModel, int[]> {
        static final Completeness INSTANCE = new Completeness();

        @Override
        public boolean test(final ViewModel viewModel, final int[] selectedRows) {
            // Whether a column is mandatory is read from row 0 only, so the same not-null rule
            // applies to every selected row; an empty selection is always complete.
            for (int selectedRow : selectedRows) {
                if (IntStream.range(0, viewModel.getColumnCount())
                        .anyMatch(column -> viewModel.isNotNull(0, column) && viewModel.getValueAt(selectedRow, column) == null)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static boolean isEmpty(final ViewModel viewModel) {
        return TableModels.isEmpty(viewModel);
    }

    public static final String getViewTitle(final ViewModel viewModel) {
        return ViewDescs.getViewTitle(viewModel.getViewContext(), viewModel.getViewDesc());
    }

    public static int findColumn(final ViewModel viewModel, final String columnName) {
        return TableModels.findColumn(viewModel, columnName);
    }

    public static int[] findColumns(final ViewModel viewModel, final String[] columnNames) {
        return TableModels.findColumns(viewModel, columnNames);
    }

    public static final int findRowByStringValue(final ViewModel viewModel, final String columnName, final String value) {
        return TableModels.findRowByStringValue(viewModel, TableModels.findColumn(viewModel, columnName), value);
    }

    public static final int findRowByValue(final ViewModel viewModel, final String columnName, final Object value) {
        return TableModels.findRowByValue(viewModel, columnName, value);
    }

    public static final int findRowByStringValue(final ViewModel viewModel, final int columnIndex, final String value) {
        return TableModels.findRowByStringValue(viewModel, columnIndex, value);
    }

    public static final int findRowByValue(final ViewModel viewModel, final int columnIndex, final Object value) {
        return TableModels.findRowByValue(viewModel, columnIndex, value);
    }

    public static String qualifiedColumnNameOf(final ViewModel viewModel, final String columnName) {
        return qualifiedColumnNameOf(viewModel, findColumn(viewModel, columnName));
    }

    public static String qualifiedColumnNameOf(final ViewModel viewModel, final int columnIndex) {
        return ColumnDescs.columnSqlOf(viewModel.getColumnDesc(columnIndex));
    }

    public static Class<?> getRenderedColumnClass(final ViewModel viewModel, final int columnIndex) {
        final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(columnIndex);
        final CellRenderer       renderer   = columnDesc.getRenderer();
        final Component          rendererComponent =
                renderer != null ? renderer.getModelCellRendererComponent(viewModel, null, 0, columnIndex) : null;
        // The renderer is probed with a null value on row 0 only to learn its component type; a
        // JLabel renderer means the displayed value is text.
        return rendererComponent instanceof JLabel ? String.class : viewModel.getColumnClass(columnIndex);
    }

    public static Object getRenderedValueAt(final ViewModel viewModel, final int rowIndex, final int columnIndex) {
        final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(columnIndex);
        final CellRenderer       renderer   = columnDesc.getRenderer();
        final Object             rawValue   = viewModel.getValue(rowIndex, columnIndex);
        final Component          rendererComponent =
                renderer != null ? renderer.getModelCellRendererComponent(viewModel, rawValue, rowIndex, columnIndex) : null;
        // With a JLabel renderer the displayed text replaces the raw value; otherwise the raw
        // value is returned.
        return rendererComponent instanceof JLabel label ? label.getText() : rawValue;
    }

    public static Object getRenderedValueAt(final ViewModel viewModel, final int rowIndex, final String columnName) {
        return getRenderedValueAt(viewModel, rowIndex, findColumn(viewModel, columnName));
    }

    public static Object getValueAt(final ViewModel viewModel, final int rowIndex, final String columnName) {
        return TableModels.getValueAt(viewModel, rowIndex, columnName);
    }

    public static <T> T getValueAt(final ViewModel viewModel, final int rowIndex, final String columnName, final Class<T> requiredType) {
        return requiredType.cast(getValueAt(viewModel, rowIndex, columnName));
    }

    public static <T> T getValueAt(final ViewModel viewModel, final int rowIndex, final int columnIndex, final Class<T> requiredType) {
        return requiredType.cast(viewModel.getValueAt(rowIndex, columnIndex));
    }

    public static Optional<Object> getOptionalValueAt(final ViewModel viewModel, final int rowIndex, final String columnName) {
        return Optional.ofNullable(getValueAt(viewModel, rowIndex, columnName));
    }

    public static <T> Optional<T> getOptionalValueAt(final ViewModel viewModel, final int rowIndex, final String columnName,
            final Class<T> requiredType) {
        return TableModels.getOptionalValueAt(viewModel, rowIndex, columnName, requiredType);
    }

    public static <T> Optional<T> getOptionalValueAt(final ViewModel viewModel, final int rowIndex, final int columnIndex,
            final Class<T> requiredType) {
        return TableModels.getOptionalValueAt(viewModel, rowIndex, columnIndex, requiredType);
    }

    public static Optional<Object> getOptionalValueAt(final ViewModel viewModel, final int rowIndex, final int columnIndex) {
        return getOptionalValueAt(viewModel, rowIndex, columnIndex, Object.class);
    }

    /**
     * Returns an {@code Optional} describing the value in column specified by {@code columnName} of a {@code viewModel}
     * at the given row index {@code rowIndex} if {@code rowIndex} is not stale and bound to a valid row index of the underlying data.
     * If {@code rowIndex} is stale, an empty {@code Optional} is returned.
     *
     * @implNote This method call is equivalent to:
     *           {@code getOptionalValueAtQuietly(viewModel, rowIndex, columnName, Object.class)}
     *
     * @param viewModel the {@code ViewModel} instance for which the value is to be returned
     * @param rowIndex the row index
     * @param columnName the column name
     *
     * @return an {@code Optional} containing the value or being empty
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, String, Class)
     * @see #getOptionalValueAtQuietly(ViewModel, int, int)
     * @see #getOptionalValueAtQuietly(ViewModel, int, int, Class)
     * @see #isMappedToValue(ViewModel, int)
     */
    public static Optional<Object> getOptionalValueAtQuietly(final ViewModel viewModel, final int rowIndex, final String columnName) {
        return getOptionalValueAtQuietly(viewModel, rowIndex, columnName, Object.class);
    }

    /**
     * Returns an {@code Optional} describing the value in column specified by {@code columnName} of a {@code viewModel}
     * at the given row index {@code rowIndex} if {@code rowIndex} and {@code columnName} are not stale and are bound to valid
     * indices of the underlying data. If {@code rowIndex} is stale, an empty {@code Optional} is returned.
     * If {@code columnName} is stale, also an empty {@code Optional} is returned.
     *
     * @implNote This method call is equivalent to:
     *
     *           <pre>
     *           {@code
     *           final int columnIndex = viewModel.findColumn(columnName);
     *           getOptionalValueAtQuietly(viewModel, rowIndex, columnIndex, requiredType);
     *           }
     *           </pre>
     *
     * @param viewModel the {@code ViewModel} instance for which the value shall be returned
     * @param rowIndex the row index
     * @param columnName the column name
     * @param requiredType the type the value shall have
     * @return an {@code Optional} containing the value or being empty
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, int)
     * @see #getOptionalValueAtQuietly(ViewModel, int, int, Class)
     * @see #isMappedToValue(ViewModel, int)
     */
    public static <T> Optional<T> getOptionalValueAtQuietly(final ViewModel viewModel, final int rowIndex, final String columnName,
            Class<T> requiredType) {
        final int columnIndex = viewModel.findColumn(columnName);
        return getOptionalValueAtQuietly(viewModel, rowIndex, columnIndex, requiredType);
    }

    /**
     * Returns an {@code Optional} describing the value in column {@code columnIndex} of a {@code viewModel}
     * at the given row index {@code rowIndex} if {@code rowIndex} is not stale and bound to a valid row index of the underlying data.
     * If {@code rowIndex} is stale, an empty {@code Optional} is returned.
     *
     * @implNote This method call is equivalent to:
     *           {@code getOptionalValueAtQuietly(viewModel, rowIndex, columnIndex, Object.class)}
     *
     * @param viewModel the {@code ViewModel} instance for which the value shall be returned
     * @param rowIndex the row index
     * @param columnIndex the column index
     *
     * @return an {@code Optional} containing the value or being empty
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, int, Class)
     * @see #getOptionalValueAtQuietly(ViewModel, int, String)
     * @see #getOptionalValueAtQuietly(ViewModel, int, String, Class)
     * @see #isMappedToValue(ViewModel, int)
     */
    public static Optional<Object> getOptionalValueAtQuietly(final ViewModel viewModel, final int rowIndex, final int columnIndex) {
        return getOptionalValueAtQuietly(viewModel, rowIndex, columnIndex, Object.class);
    }

    /**
     * Returns an {@code Optional} describing the value in column specified by {@code columnIndex} of a {@code viewModel}
     * at the given row index {@code rowIndex} if {@code rowIndex} and {@code columnIndex} are not stale and are bound to valid
     * indices of the underlying data. If {@code rowIndex} is stale, an empty {@code Optional} is returned.
     * If {@code columnIndex} is stale, also an empty {@code Optional} is returned.
     *
     * @param viewModel the {@code ViewModel} instance for which the value shall be returned
     * @param rowIndex the row index
     * @param columnIndex the column index
     * @param requiredType the type the value shall have
     *
     * @return an {@code Optional} containing the value or being empty
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, int)
     * @see #getOptionalValueAtQuietly(ViewModel, int, String)
     * @see #getOptionalValueAtQuietly(ViewModel, int, String, Class)
     * @see #isMappedToValue(ViewModel, int)
     */
    public static <T> Optional<T> getOptionalValueAtQuietly(final ViewModel viewModel, final int rowIndex, final int columnIndex,
            final Class<T> requiredType) {
        // -1 is the "not found" index from findColumn and the stale row marker, so either yields
        // an empty result instead of an index error; a mapped row with a null cell also yields
        // empty.
        if (rowIndex != -1 && columnIndex != -1 && isMappedToValue(viewModel, rowIndex)) {
            return Optional.ofNullable(requiredType.cast(viewModel.getValueAt(rowIndex, columnIndex)));
        }
        return Optional.empty();
    }

    /**
     * Returns whether row index {@code rowIndex} of the {@code viewModel} is mapped to an underlying value index.
     *
     * @param viewModel the view model
     * @param rowIndex the row index
     *
     * @return <code>true</code> if {@code rowIndex} is bound to an underlying value index
     *         <code>false</code> otherwise
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, int)
     * @see #getOptionalValueAtQuietly(ViewModel, int, String)
     * @see #getOptionalValueAtQuietly(ViewModel, int, String, Class)
     * @see #getOptionalValueAtQuietly(ViewModel, int, int, Class)
     */
    public static boolean isMappedToValue(final ViewModel viewModel, final int rowIndex) {
        // Checks the row count first so getValueIndex is never asked about a row beyond the end; a
        // valueIndex of -1 marks a row that no longer maps to underlying data.
        return viewModel.getRowCount() > rowIndex
            && viewModel.getValueIndex(rowIndex) != -1;
    }

    /**
     * Returns the value in column specified by {@code columnName} of a {@code viewModel}
     * at the given row index {@code rowIndex} if {@code rowIndex} and {@code columnName} are not stale and are bound to valid
     * indices of the underlying data. If {@code rowIndex} is stale, {@code null} is returned.
     * If {@code columnName} is stale, also {@code null} is returned.
     *
     * @param viewModel the {@code ViewModel} instance for which the value shall be returned
     * @param rowIndex the row index
     * @param columnName the column name
     *
     * @return the value or {@code null}
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, int)
     */
    public static Object getValueAtQuietly(final ViewModel viewModel, final int rowIndex, final String columnName) {
        return getOptionalValueAtQuietly(viewModel, rowIndex, viewModel.findColumn(columnName)).orElse(null);
    }

    /**
     * Returns the value in column specified by {@code columnName} of a {@code viewModel}
     * at the given row index {@code rowIndex} if {@code rowIndex} and {@code columnName} are not stale and are bound to valid
     * indices of the underlying data. If {@code rowIndex} is stale, {@code null} is returned.
     * If {@code columnName} is stale, also {@code null} is returned.
     *
     * @param viewModel the {@code ViewModel} instance for which the value shall be returned
     * @param rowIndex the row index
     * @param columnName the column name
     * @param requiredType the type the value shall have
     *
     * @return the value or {@code null}
     *
     * @see #getOptionalValueAtQuietly(ViewModel, int, int, Class)
     */
    public static <T> T getValueAtQuietly(final ViewModel viewModel, final int rowIndex, final String columnName, final Class<T> requiredType) {
        return requiredType.cast(getValueAtQuietly(viewModel, rowIndex, columnName));
    }

    public static void setValueAt(final ViewModel viewModel, final Object aValue, final int rowIndex, final String columnName) {
        TableModels.setValueAt(viewModel, aValue, rowIndex, columnName);
    }

    public static void setValueAtQuietly(final ViewModel viewModel, final Object value, final int rowIndex, final String columnName) {
        TableModels.setValueAtQuietly(viewModel, value, rowIndex, columnName);
    }

    public static void silentSetValue(final ViewModel viewModel, final Object aValue, final int rowIndex, final String columnName) {
        viewModel.silentSetValue(aValue, rowIndex, findColumn(viewModel, columnName));
    }

    public static void setVal(final ViewModel viewModel, final Object aValue, final int rowIndex, final String columnName) {
        viewModel.setVal(aValue, rowIndex, findColumn(viewModel, columnName));
    }

    public static void silentSetValueQuietly(final ViewModel viewModel, final Object aValue, final int rowIndex, final String columnName) {
        final int columnIndex = viewModel.findColumn(columnName);
        if (columnIndex != -1) {
            viewModel.silentSetValue(aValue, rowIndex, columnIndex);
        }
    }

    public static record ColumnMapping(String fromColumn, String toColumn, Object defaultValue) {

        public static ColumnMapping of(final String fromColumn, final String toColumn) {
            return new ColumnMapping(fromColumn, toColumn, null);
        }

        public static ColumnMapping withDefault(final String fromColumn, final String toColumn, final Object defaultValue) {
            return new ColumnMapping(fromColumn, toColumn, defaultValue);
        }
    }

    public static void copy(final ViewModel fromModel, final int fromRow, final ViewModel toModel, final int toRow,
            final ColumnMapping columnMapping) {
        // Without a default value the source value is copied unchanged, nulls included; with one,
        // only a null source value is replaced by the default.
        final UnaryOperator<Object> mapping = columnMapping.defaultValue == null ? UnaryOperator.<Object>identity()
                : input -> Objects.requireNonNullElse(input, columnMapping.defaultValue);
        copyWithValueMapping(fromModel, fromRow, columnMapping.fromColumn, toModel, toRow, columnMapping.toColumn, mapping);
    }

    public static void copyWithValueMapping(final ViewModel fromModel, final int fromRow, final String fromColumn, final ViewModel toModel,
            final int toRow, final String toColumn, final UnaryOperator<Object> valueMapper) {
        final Object valueToCopy = getValueAt(fromModel, fromRow, fromColumn);
        final Object dstValue    = valueMapper.apply(valueToCopy);
        setValueAt(toModel, dstValue, toRow, toColumn);
    }

    public static void copy(final ViewModel fromModel, final int fromRow, final ViewModel toModel, final int toRow,
            final ColumnMapping[] columnMappings) {
        Stream.of(columnMappings)
                .forEach(columnMapping -> copy(fromModel, fromRow, toModel, toRow, columnMapping));
    }

    public static int copy(final ViewModel fromModel, final ViewModel toModel) {
        final int rowsToCopy = fromModel.getRowCount();
        // An empty source returns early without touching the target model.
        if (rowsToCopy == 0) {
            return 0;
        }
        // Columns are matched by position and the count is taken from the target, so the source
        // must have at least as many columns in the same order.
        final int targetModelColumnCount = toModel.getColumnCount();
        for (int i = 0; i < rowsToCopy; i++) {
            // Each source row is appended as a new row, so existing target rows are kept; returns
            // the number of rows added.
            final int newRow = toModel.insertRow();
            for (int k = 0; k < targetModelColumnCount; k++) {
                toModel.setValueAt(fromModel.getValueAt(i, k), newRow, k);
            }
        }
        return rowsToCopy;
    }

    public static void copySafely(final ViewModel fromModel, final int fromRow, final ViewModel toModel, final int toRow,
            final ColumnMapping[] columnMappings) {
        for (ColumnMapping columnMapping : columnMappings) {
            // Mappings whose source or target column does not exist are skipped instead of failing
            // on the lookup.
            if (fromModel.findColumn(columnMapping.fromColumn) != -1 && toModel.findColumn(columnMapping.toColumn) != -1) {
                copy(fromModel, fromRow, toModel, toRow, columnMapping);
            }
        }
    }

    public static int[] retrieveMasterSelection(final ViewModel model) {
        final ViewSatellite satellite = model.getSatellite();
        // Both a missing satellite and a satellite without base rows yield an empty array, so
        // callers never get null.
        final int[]         masterSelection =
                satellite == null ? new int[] {} : satellite.getBaseRowIndizes();
        return masterSelection == null ? new int[] {} : masterSelection;
    }

    public static boolean isModified(final ViewModel viewModel, final int row, final String columnName) {
        return viewModel.isModified(row, findColumn(viewModel, columnName));
    }

    public static void setModified(final ViewModel viewModel, final int row, final String columnName, final boolean modified) {
        viewModel.setModified(modified, row, findColumn(viewModel, columnName));
    }

    /**
     * True as soon as any cell of the row is flagged modified; a model without columns is never
     * modified.
     */
    public static boolean isModified(final ViewModel model, final int row) {
        final int columns = model.getColumnCount();
        for (int column = 0; column < columns; column++) {
            if (model.isModified(row, column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A row is incomplete if any column marked not-null for that row holds null.
     */
    public static boolean isRowComplete(final ViewModel model, final int row) {
        final int cols = model.getColumnCount();
        for (int k = 0; k < cols; k++) {
            if (model.isNotNull(row, k)
                    && model.getValueAt(row, k) == null) {
                return false;
            }
        }
        return true;
    }

    public static Stream<AbstractColumnDesc> keyColumnDescStreamOf(final ViewModel viewModel) {
        return Arrays.stream(viewModel.getKeyIndizes()).mapToObj(viewModel::getColumnDesc);
    }

    public static Stream<String> keyColumnNameStreamOf(final ViewModel viewModel) {
        return keyColumnDescStreamOf(viewModel).map(ColumnDescs::columnSqlOf);
    }

    public static List<String> keyColumnNames(final ViewModel viewModel) {
        return keyColumnNameStreamOf(viewModel).toList();
    }

    public static <T> Collection<T> keyTuples(final ViewModel viewModel, final Function<Iterable<String>, T> keyTupleMapper) {
        return new KeyTuples<T>(viewModel, keyTupleMapper);
    }

    public static <T extends ViewModel> ViewModel fillModelWithSelection(final ViewModel srcModel, final T dstModel,
            final int[] selected) {
        try {
            // Listeners stay off while the destination is resized and filled, and the finally
            // block turns them back on even if a copy fails.
            dstModel.disableListeners(true);
            // Sizes the destination to exactly the selection, so destination row i holds source
            // row selected[i].
            dstModel.init(selected.length);
            for (int i = 0; i < selected.length; i++) {
                copyRow(srcModel, selected[i], dstModel, i);
            }
            return dstModel;
        } finally {
            dstModel.disableListeners(false);
        }
    }

    /**
     * Copies by column position with getValue and setVal, so the destination needs at least the
     * source's column count in the same order.
     */
    public static void copyRow(final ViewModel srcModel, final int srcRow, final ViewModel dstModel, final int dstRow) {
        final int columns = srcModel.getColumnCount();
        for (int column = 0; column < columns; column++) {
            final Object value = srcModel.getValue(srcRow, column);
            dstModel.setVal(value, dstRow, column);
        }
    }

    public static void copyRowByName(final ViewModel srcModel, final int srcRow, final ViewModel dstModel, final int dstRow,
            final String... excludeColumns) {
        copyRowByName(srcModel, srcRow, dstModel, dstRow, true, excludeColumns);
    }

    public static void copyNonNullValuesFromRowByName(final ViewModel srcModel, final int srcRow, final ViewModel dstModel, final int dstRow,
            final String... excludeColumns) {
        copyRowByName(srcModel, srcRow, dstModel, dstRow, false, excludeColumns);
    }

    /**
     * Columns are matched by name, so the destination may order its columns differently; excluded
     * names are skipped, and with copyNullValues false a null source value leaves the destination
     * cell untouched.
     */
    private static void copyRowByName(final ViewModel srcModel, final int srcRow, final ViewModel dstModel, final int dstRow,
            boolean copyNullValues, final String... excludeColumns) {
        final int columns = srcModel.getColumnCount();
        for (int column = 0; column < columns; column++) {
            if (!isColumnIndexAnyOf(srcModel, column, excludeColumns)) {
                final Object value = srcModel.getValueAt(srcRow, column);
                if (copyNullValues || value != null) {
                    setValueAt(dstModel, value, dstRow, srcModel.getColumnName(column));
                }
            }
        }
    }

    public static void refreshModelInBackground(final ViewModel modelToRefresh) throws ExecutionException {
        // The refresh runs off the event thread as a cancellable task titled with the view title
        // and owned by the panel's window.
        SwingWorkers.doInBackgroundCancellable(Lambdas.rethrowFunction(unused -> {
            modelToRefresh.refresh();
            return null;
        }), ViewPanels.getOwnerOf(modelToRefresh.getViewPanel()), getViewTitle(modelToRefresh));
    }

    /**
     * A live view of one key tuple per row: size and iteration read the row count each time, so
     * they follow the model's current rows.
     */
    private static final class KeyTuples<T> extends AbstractCollection<T> {
        final ViewModel viewModel;
        final Function<Iterable<String>, T> keyTupleMapper;

        KeyTuples(final ViewModel viewModel, final Function<Iterable<String>, T> keyTupleMapper) {
            this.viewModel = viewModel;
            this.keyTupleMapper = keyTupleMapper;
        }

        @Override
        public int size() {
            return viewModel.getRowCount();
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                // Key column descriptors are captured once per iterator, so every tuple of one
                // iteration uses the same key columns.
                final AbstractColumnDesc[] keyColumnDescs = ViewModels.keyColumnDescStreamOf(viewModel)
                        .toArray(AbstractColumnDesc[]::new);
                private int currentRow;

                @Override
                public final boolean hasNext() {
                    return currentRow < viewModel.getRowCount();
                }

                @Override
                public final T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return keyTupleMapper.apply(getRowKeyTuple(currentRow++));
                }

                private final RowKeyTuple getRowKeyTuple(final int rowIndex) {
                    return new RowKeyTuple(rowIndex);
                }

                // Holds only the row index; key values are read from the model each time the tuple
                // is iterated, not when it is created.
                final class RowKeyTuple extends AbstractCollection<String> {
                    final int rowIndex;

                    RowKeyTuple(final int rowIndex) {
                        this.rowIndex = rowIndex;
                    }

                    @Override
                    public final int size() {
                        return keyColumnDescs.length;
                    }

                    @Override
                    public final Iterator<String> iterator() {
                        return new Iterator<String>() {
                            // each iterator walks the key columns on its own
                            private int currentKeyIndex;

                            @Override
                            public final boolean hasNext() {
                                return currentKeyIndex < keyColumnDescs.length;
                            }

                            @Override
                            public final String next() {
                                if (!hasNext()) {
                                    throw new NoSuchElementException();
                                }
                                return getKeyValue(currentKeyIndex++);
                            }

                            private String getKeyValue(final int keyIndex) {
                                final AbstractColumnDesc keyColumnDesc = keyColumnDescs[keyIndex];
                                final Object             keyValue      = viewModel.getValueAt(rowIndex, keyColumnDesc.columnIndex);
                                // Each key value is converted by its column descriptor into its
                                // stored string form.
                                return keyColumnDesc.getStoreValueFor(keyValue);
                            }
                        };
                    }
                }
            };
        }

    }

    public static ViewModel getRootMasterModel(final ViewModel viewModel) {
        ViewModel rootMasterModel = viewModel;
        // Follows master links until a model has none; the start model is returned if it has no
        // master.
        while (rootMasterModel.getMasterBaseModel() != null) {
            rootMasterModel = rootMasterModel.getMasterBaseModel();
        }
        return rootMasterModel;
    }

    public static ViewModel getTopMostUnmodifiedMasterModel(final ViewModel viewModel) {
        // The starting model must not be modified; the walk then climbs masters only while each
        // next master is unmodified, stopping below the first modified one.
        Preconditions.checkState(!Objects.requireNonNull(viewModel, "View model must not be null!")
                .isModified(), "View model must not be modified!");
        ViewModel topModel = viewModel;
        while (topModel.getMasterBaseModel() != null && !topModel.getMasterBaseModel()
                .isModified()) {
            topModel = topModel.getMasterBaseModel();
        }
        return topModel;
    }

    public static AbstractColumnDesc findColumnDesc(final ViewModel viewModel, final String columnName) {
        return viewModel.getColumnDesc(findColumn(viewModel, columnName));
    }

    public static Optional<AbstractColumnDesc> findColumnDescQuitely(final ViewModel viewModel, final String columnName) {
        final int columnIndex = viewModel.findColumn(columnName);
        // A negative index means the column is unknown and gives an empty result instead of
        // failing.
        return columnIndex < 0 ? Optional.empty() : Optional.of(viewModel.getColumnDesc(columnIndex));
    }

    public static EditDesc findEditDesc(final DataModel dataModel, final String columnName) {
        return dataModel.getEditDesc(TableModels.findColumn(dataModel, columnName));
    }

    public static boolean isCellEditable(final ViewModel viewModel, final int rowIndex, final String columnName) {
        return viewModel.isCellEditable(rowIndex, findColumn(viewModel, columnName));
    }

    public static boolean isRowEditable(final ViewModel viewModel, final int rowIndex) {
        return IntStream.range(0, viewModel.getColumnCount())
                .anyMatch(columnIndex -> viewModel.isCellEditable(rowIndex, columnIndex));
    }

    public static boolean sort(final ViewModel viewModel, final String columnName, final boolean ascending) {
        return viewModel.sort(findColumn(viewModel, columnName), ascending);
    }

    public static void sort(final ViewModel viewModel, final String columnName, final boolean ascending, final Object[] list) {
        viewModel.sort(findColumn(viewModel, columnName), ascending, list);
    }

    public static boolean isColumnIndexAnyOf(final ViewModel viewModel, final int columnIndex, final String... columnNames) {
        return TableModels.isColumnIndexAnyOf(viewModel, columnIndex, columnNames);
    }

    public static FilterModel ensureFilterModel(final ViewModel viewModel) {
        // An existing filter model is reused as is; only a plain model is wrapped and initialised,
        // with preInit before configure.
        if (viewModel instanceof FilterModel filteredModel) {
            return filteredModel;
        }
        final FilterModel filteredModel = new SimpleFilterModel(viewModel);
        filteredModel.preInit();
        filteredModel.configure();
        return filteredModel;
    }

    public static String buildAndComparison(final ViewModel viewModel, final Comparison... comparisons) {
        return appendAndComparisonTo(new StringBuilder(), viewModel, comparisons).toString();
    }

    public static StringBuilder appendAndComparisonTo(final StringBuilder builder, final ViewModel viewModel,
            final Comparison... comparisons) {
        // Joins the comparisons with " and "; no comparisons yield an empty string.
        return builder.append(String.join(" and ", buildComparisonsStream(viewModel, comparisons).toArray(String[]::new)));
    }

    private static Stream<String> buildComparisonsStream(final ViewModel viewModel, final Comparison... comparisons) {
        return Arrays.stream(comparisons)
                .map(comparison -> comparison.whereClauseFor(viewModel));
    }

    public static final class Comparison {
        final String columnName;
        final String compareOperator;
        final Object value;

        private Comparison(final String columnName, final String compareOperator, final Object value) {
            this.columnName = columnName;
            this.compareOperator = compareOperator;
            this.value = value;
        }

        String whereClauseFor(final ViewModel viewModel) {
            // Column name, operator and store value are concatenated without spaces, so the
            // operator carries its own spacing, e.g. column plus "=" plus the stored value.
            return qualifiedColumnNameOf(viewModel, columnName) + compareOperator +
                    findColumnDesc(viewModel, columnName).getStoreValueFor(value);
        }

        public static Comparison of(final String columnName, final String compareOperator, final Object value) {
            return new Comparison(columnName, compareOperator, value);
        }

        public static Comparison equal(final String columnName, final Object value) {
            return of(columnName, "=", value);
        }
    }

    public static final ViewModel getInnermostViewModel(final ViewModel viewModel) {
        ViewModel baseModel = viewModel;
        // A model that returns itself from getBaseModel is treated as the innermost one; the loop
        // compares references, so a chain must end in such a self-reference or this never
        // terminates.
        while ((baseModel != baseModel.getBaseModel())) {
            baseModel = baseModel.getBaseModel();
        }
        return baseModel;
    }

    public static final int getHierarchyDepth(final ViewModel viewModel) {
        int         depth     = 0;
        ViewModel   baseModel = viewModel;
        // Counts the steps to the innermost model: a model whose base model is itself has depth 0,
        // a filter over one base has depth 1.
        while ((baseModel != baseModel.getBaseModel())) {
            baseModel = baseModel.getBaseModel();
            depth++;
        }
        return depth;
    }

    public static final ViewModel getViewModelAtDepth(final ViewModel viewModel, final int depth) {
        ViewModel baseModel = viewModel;
        int       currentDepth = depth;
        // Stops after depth steps or at the innermost model, whichever comes first; a depth beyond
        // the hierarchy returns the innermost model, and zero or a negative depth returns the
        // argument itself.
        while (baseModel != baseModel.getBaseModel() && currentDepth > 0) {
            baseModel = baseModel.getBaseModel();
            currentDepth--;
        }
        return baseModel;
    }

    public static final int getInnermostBaseRow(final ViewModel viewModel, final int rowIndex) {
        int       baseRow   = rowIndex;
        ViewModel baseModel = viewModel;
        // Translates the row through each layer in turn, so row 3 of an outer model whose base row
        // is 7, with that base row mapping to 12 below, yields 12; the row is mapped by the
        // current model before moving down to its base.
        while ((baseModel != baseModel.getBaseModel())) {
            baseRow   = baseModel.getBaseRow(baseRow);
            baseModel = baseModel.getBaseModel();
        }
        return baseRow;
    }

    public static final ViewModel getOutermostViewModel(final ViewModel viewModel) {
        ViewModel outermostViewModel = viewModel;
        ViewPanel viewPanel = viewModel.getViewPanel();
        // Follows the panel's master chain upward; the model of the last panel reached is
        // returned, or the argument when it has no panel.
        while (viewPanel != null) {
            outermostViewModel = viewPanel.getViewModel();
            viewPanel = viewPanel.getMaster();
        }
        return outermostViewModel;
    }

    public static int[] getKeyIndizesOrElse(final ViewModel viewModel, final Supplier<int[]> defaultValueSupplier) {
        final int[] keyIndices = viewModel.getKeyIndizes();
        // Both null and an empty key array fall back to the supplier.
        return keyIndices == null || keyIndices.length == 0 ? defaultValueSupplier.get() : keyIndices;
    }

    public static void deleteAllRows(ViewModel viewModel) {
        // Passes every current row index at once, so rows are removed in one call instead of one
        // by one with shifting indices.
        viewModel.deleteRows(IntStream.range(0, viewModel.getRowCount()).toArray());
    }

    public static void deleteAllMatchingRows(final ViewModel viewModel, final IntPredicate matcher) {
        // The predicate receives row indices; matches are collected before the delete so indices
        // do not shift while testing.
        viewModel.deleteRows(IntStream.range(0, viewModel.getRowCount()).filter(matcher).toArray());
    }

    public static void saveWithUpdater(final ViewModel viewModel, final boolean commit) throws UpdaterException, IOException {
        // Order matters: updaters run before the store, store() stores without committing,
        // after-store updaters follow while the changes are still recorded, then the model is
        // confirmed, and after-commit updaters run only if a data source was actually committed.
        applyUpdaterUpdateBeforeStoreOf(viewModel);
        try {
            viewModel.store();
        } catch (DbiException exc) {
            throw new IOException(exc);
        }
        applyUpdaterUpdateAfterStoreOf(viewModel);
        viewModel.confirm();
        if (commit) {
            final XCNFDataSource dataSource = viewModel.getViewContext().getDataSource();
            if (dataSource != null) {
                dataSource.commit();
                applyUpdaterUpdateAfterCommitOf(viewModel);
            }
        }
    }

    public static void applyUpdaterUpdateBeforeStoreOf(final ViewModel viewModel, final Updater... additionalUpdaters)
            throws UpdaterException {
        // Updaters always run on the innermost, unfiltered model, so rows hidden by a filter are
        // included; the model's own updater runs before the additional ones.
        final ViewModel unfilteredBaseModelForUpdaterUpdate = getInnermostViewModel(viewModel);
        unfilteredBaseModelForUpdaterUpdate.getUpdater().updateBeforeStore(unfilteredBaseModelForUpdaterUpdate);
        for (Updater additionalUpdater : additionalUpdaters) {
            additionalUpdater.updateBeforeStore(unfilteredBaseModelForUpdaterUpdate);
        }
    }

    public static void applyUpdaterUpdateAfterStoreOf(final ViewModel viewModel, final Updater... additionalUpdaters)
            throws UpdaterException {
        final ViewModel unfilteredBaseModelForUpdaterUpdate = getInnermostViewModel(viewModel);
        unfilteredBaseModelForUpdaterUpdate.getUpdater().updateAfterStore(unfilteredBaseModelForUpdaterUpdate);
        for (Updater additionalUpdater : additionalUpdaters) {
            additionalUpdater.updateAfterStore(unfilteredBaseModelForUpdaterUpdate);
        }
    }

    public static void applyUpdaterUpdateAfterCommitOf(final ViewModel viewModel, final Updater... additionalUpdaters)
            throws UpdaterException {
        final ViewModel unfilteredBaseModelForUpdaterUpdate = getInnermostViewModel(viewModel);
        unfilteredBaseModelForUpdaterUpdate.getUpdater().updateAfterCommit(unfilteredBaseModelForUpdaterUpdate);
        for (Updater additionalUpdater : additionalUpdaters) {
            additionalUpdater.updateAfterCommit(unfilteredBaseModelForUpdaterUpdate);
        }
    }

}
