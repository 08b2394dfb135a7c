package xcnf.core.view.model;

import jakarta.annotation.Nonnull;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.SwingConstants;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.initalizer.RowInitializer;
import xcnf.core.view.model.internal.DefaultRawModel;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.Parameterizable;
import xcnf.core.view.query.Variable;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.validator.Validator;

/**
 * <p>
 * This interface supply an adapter interface to use a table model for
 * presenting an view.
 * </p>
 *
 * <p>
 * Access Control:
 * </p>
 * <p>
 * A ViewModels can have different states:
 * Base: a ViewPanels ViewModel which is directly connected with a ViewDesc (Master or on sub view)
 * Detail: a View which is directly in dependency to a set of AbstractViewModell - Satellits
 * Satellite(s): a Model which is connected to an Selection state associated with another model.
 * Proxy: a Model which replace an Model due to an select (Clipboard or link Query)
 * Copy: is a Base which has no Satellite (but maybe subviews, which will be ignored)
 * DefaultSatellite: is a non-linked satellite (of an root-viewmodel) which can be replaced
 * </p>
 */
public interface ViewModel extends DataModel, Parameterizable {

    void setViewContext(ViewContext applicationContext);

    default void setShowDeletedRows(boolean showDeletedRows) {
    }

    /**
     * The ViewModel shows deleted rows
     *
     * @return Is deleted rows shown in this ViewModel?
     */
    default boolean isShowDeletedRows() {
        // By default deleted rows are hidden, and setShowDeletedRows has no effect unless an
        // implementation overrides both methods.
        return false;
    }

    /**
     * Every row can be selected unless an implementation restricts it.
     */
    default boolean isSelectable(int rowIndex) {
        return true;
    }

    void addViewModelListener(ViewModelListener listener);

    void removeViewModelListener(ViewModelListener listener);

    /**
     * Variable factory
     */
    default Supplier<Map<String, Variable>> getVariableMapSupplier() {
        // Implementations that do not override this have no variable factory; callers must expect
        // the exception rather than an empty map.
        throw new UnsupportedOperationException();
    }

    Dbi getDbi();

    void setDbi(Dbi dbi);

    /**
     * Initializes this model with the specified number of rows
     *
     * @param rows rows to init
     */
    void init(int rows);

    /**
     * @return Resturns the view description from this model.
     */
    ViewDesc getViewDesc();

    /**
     * Set the view description.
     *
     * @param viewDesc The view description.
     */
    void setViewDesc(final ViewDesc viewDesc);

    /**
     * @param columnIndex column index, which column description should get
     * @return the view description associated with the given column.
     */
    AbstractColumnDesc getColumnDesc(int columnIndex);

    /**
     * @return all view descriptions of the columns associated with this model
     */
    AbstractColumnDesc[] getAllColumnDescs();

    /**
     * @param columnIndex column index, which selector description should get
     * @return the view description of the selector associated with the given column.
     */
    SelectorDesc getSelectorDesc(int columnIndex);

    /**
     * @return all view descriptions of the selectors associated with this model
     */
    SelectorDesc[] getAllSelectorDescs();

    /**
     * Access descriptions of the view description of this model.
     *
     * @return all AccessDesc Description of the view in access-control view
     */
    default AccessDesc[] getAccessDescs() {
        // Throws a NullPointerException when no view description is set, as on an adapter, which
        // returns null from getViewDesc.
        return getViewDesc().getAccesDescs();
    }

    Object getValue(int rowIndex, int columnIndex);

    /**
     * sets a value into a cell and triggers a table cell update event
     *
     * @param value
     * @param rowIndex
     * @param columnIndex
     */
    void setValue(Object value, int rowIndex, int columnIndex);

    /**
     * sets a value into a cell without triggering a table cell update event
     *
     * @param value
     * @param rowIndex
     * @param columnIndex
     */
    void setVal(Object value, int rowIndex, int columnIndex);

    boolean isNew(int rowIndex);

    default boolean isModified(int rowIndex) {
        // A row counts as modified as soon as any one column is; with zero columns this is always
        // false. Each call checks every column, so the cost grows with the column count.
        return IntStream//
                .range(0, getColumnCount())//
                .anyMatch(columnIndex -> isModified(rowIndex, columnIndex));
    }

    boolean isModified(int rowIndex, int columnIndex);

    void setModified(boolean modified, final int row, final int column);

    void resetModified();

    boolean isEditing();

    int insertRow();

    int insertRow(int linkRowIndex);

    /**
     * Enable row initalization.
     *
     * @param enabled is enabled.
     */
    void setRowInitializationEnabled(boolean enabled);

    /**
     * @return is row initialization enabled.
     */
    boolean isRowInitalizationEnabled();

    RowInitializer getRowInitializer();

    boolean canInsert(boolean accessControl);

    boolean canDelete(int rowIndex);

    /**
     * @return is sort supported.
     */
    boolean canSort();

    boolean hasRowAccess(int rowIndex);

    /**
     * Allows to set the master model.
     *
     * @param masterModel AbstractViewModell, which shall be master model
     * @param masterRow   Index of the row which shall be set in master model
     * @param myLinkDesc  Link description for this AbstractViewModell
     */
    void setMasterModel(final ViewModel masterModel, final int masterRow, final LinkDesc myLinkDesc);

    void setMasterModel(final ViewModel masterModel, final LinkDesc myLinkDesc);

    ViewModel getMasterModel();

    void setMasterRow(final int masterRow);

    void setMasterRows(int[] masterRow);

    void setMasterRows();

    ViewModel getMasterBaseModel();

    int getMasterBaseRow();

    String getCurrentTitle();

    void deleteRow(int index);

    /**
     * Deletes one or more rows from the model.
     *
     * @param rows the rows to delte in any order.
     */
    void deleteRows(int[] rows);

    void adjustSortColumn();

    void revertSort();

    boolean linkSort();

    boolean sort(final int columnIndex, final boolean ascending);

    boolean canCtrlSort(int columnIndex);

    boolean sort(final int columnIndex, final boolean ascending, final boolean ctrlDown, final boolean checkWrite);

    void sort(final int columnIndex, final boolean ascending, final Object[] preSelected);

    void setSortModel(final int columnIndex, final ViewModel model, final int idIndex);

    void setSortColumn(final String colName, final boolean isMaster);

    /**
     * @return Index of the Column sort order is applied on.
     */
    int getSortIndex();

    int upElement(final int index);

    int downElement(final int index);

    void exchangeRows(final int index1, final int index2);

    /**
     * Set the expanded state of the view panel
     */
    void setExpanded(final boolean expanded);

    /**
     * @return Is this model expanded due to stated in view description?
     */
    boolean isExpanded();

    void save(boolean showInfo) throws IOException;

    void rollback();

    /**
     * Store changed values in DBI.
     *
     * @throws DbiException if the save fails
     */
    void store() throws DbiException;

    /**
     * Store changed values in DBI.
     *
     * @param doInsert flag that defines if pending insertions will be performed.
     * @param doUpdate flag that defines if pending updates will be performed.
     * @param doDelete flag that defines if pending deletions will be performed.
     * @throws DbiException if the save fails
     */
    void store(final boolean doInsert, final boolean doUpdate, final boolean doDelete) throws DbiException;


    void commit();

    /**
     * Refresh this model.
     *
     * @throws IOException
     */
    void refresh() throws IOException;

    /**
     * Refresh this model.
     *
     * @throws IOException
     */
    void refresh(Condition whereTerm) throws IOException;

    /**
     * Refresh this model.
     *
     * @param whereClause
     * @throws IOException if refresh fails.
     */
    void refreshByTerm(Condition whereClause) throws IOException;

    void clear();

    @Deprecated(since = "11.1", forRemoval = true)
    default void resetInserted() {
        // default NOP
    }

    /**
     * Releases all resources.
     */
    default void destroy() {
        // default noop
    }


    /**
     * Reload rows from Dbi.
     *
     * @param where    SQL where clause for filtering the refresh.
     * @throws SQLException when refresh fails.
     */
    void refreshDbi(boolean doInsert, Condition where, boolean directWhereClause) throws SQLException;

    void loadFromDbi();

    void storeSetValues(int index, Object[] idValues, int[] colMap, Object[] values) throws SQLException;

    void refreshRow(int row);

    void refreshRows(@Nonnull int[] rows);

    void removeDependentRows(int row);

    void refresh(int mRowIndex, int mColumnIndex) throws IOException;

    /**
     * Creates a Copy of the Model without Links to the Database ( no IF ON
     * Action )
     *
     * @return A AbstractViewModell, which is related to this AbstractViewModell
     */
    @Deprecated(forRemoval = true, since = "17.1")
    ViewModel makeClone();

    ViewModel getBaseModel();

    int getBaseRow(int row);

    int[] getKeyIndizes();

    Object[] getKeys(int row);

    int resolveKeys(int row, Object[] keys);

    ViewSatellite getSatellite();

    @Deprecated(forRemoval = true, since = "21.1")
    ViewModel copy(int[] rows, boolean createDbiMap);

    @Deprecated(forRemoval = true, since = "21.1")
    ViewModel copy(int[] rows, SimpleViewModel destModel);

    /**
     * Fills the given empty copy with the selected rows of this model.
     */
    private ViewModel fillCopy(ViewModel copiedModel, int... rows) {
        // The copy is filled through its base model, so a copy whose generator returns a proxy or
        // derived model still receives the rows in its underlying storage.
        ViewModels.fillModelWithSelection(this, copiedModel.getBaseModel(), rows);
        return copiedModel;
    }

    /**
     * Copies the selected rows into a new empty copy of the base model using default column types.
     *
     * @param rows the rows to copy.
     * @return a copy of selected rows.
     */
    default ViewModel copyWithDefaultTypes(final int... rows) {
        // Same as copy(int...), but the empty copy uses default column types instead of the types
        // of the base model.
        return fillCopy(ViewModelGenerators.generateEmptyCopyWithDefaultTypesFor(getBaseModel()), rows);
    }

    /**
     * Copies the selected rows into a new empty copy of the base model.
     *
     * @param rows the rows to copy.
     * @return a copy of selected rows.
     */
    default ViewModel copy(final int... rows) {
        // The copy is generated from the base model, not from this one, so a derived model yields
        // a copy shaped like its base; rows are still taken from this model through fillCopy.
        return fillCopy(ViewModelGenerators.generateEmptyCopyFor(getBaseModel()), rows);
    }

    /**
     * Perform a paste from a source table model into this model.
     *
     * @param srcModel      the source table model where the cells are taken from.
     * @param srcRows       the rows in the source table model to consider.
     * @param srcColumns    the source columns.
     * @param dstRows       the destination rows.
     * @param accessControl is access control applied?
     * @param nullUnderrun  flag for the paste mode.
     * @return the pasted rows in this model, negative if not pasted.
     */
    int[] paste(TableModel srcModel, int[] srcRows, int[] srcColumns, int[] dstRows, boolean accessControl, boolean nullUnderrun);

    void setViewPanel(final ViewPanel viewPanel);

    ViewPanel getViewPanel();

    RawModel getRawModel();

    void makeEmpty(boolean composedQuery);

    ViewQuery getSelectQuery(boolean skipOrderBy);

    void addLinkSelectorDesc(SelectorDesc selectorDesc);

    List<SelectorDesc> getLinkSelectorDescs();

    void clearLinkSelectorDescs();

    Condition buildWhereUsr(Condition whereTerm, boolean whereTermOnly);

    Validator getValidator();

    Updater getUpdater();

    void setParentModel(ViewModel parentModel);

    int[] getMasterIndex();

    int[] getDetailIndex();

    LinkDesc getLinkDesc();

    void remap(boolean partially);

    void setMultipleEdit(boolean multipleEdit);

    boolean isSelectOn();

    int getInverseRow(int baseRow);

    @Deprecated(forRemoval = false, since = "21.1")
    int getValueIndex(int row);

    int getRowIndex(int baseIndex);

    boolean disableListeners(boolean disable);

    void fireEvent();

    void addColumns(AbstractColumnDesc[] columns);

    void removeColumns(int cols);

    void silentSetValue(Object value, int row, int col);

    void enableChecks(boolean checks);

    void setNullFirst(boolean nullFirst);

    int getLinkedBaseRowCount();

    void removeAllListeners();

    List<Integer> insertRowsForMasterSelection();

    default Condition getLinkSql() {
        // An empty condition means no link restriction applies to this model.
        return Condition.of();
    }

    boolean isCaseSensitive();

    void setCaseSensitive(boolean caseSensitive);

    void parseParams(String pars);

    void preInit();

    void resize(int initRows);

    void configure();

    void setColumnDesc(AbstractColumnDesc[] columnDesc);

    void setSelectorDesc(SelectorDesc[] selectorDesc);

    void setInsertBase(int insertBase);

    void setKeys(int[] keys);

    void setRowList(List<Object[]> rowList);

    void setWhere(String where);

    void removeRows(int[] rows, boolean fire);

    String getName();

    /**
     * Null-object implementation: each member does nothing or returns an empty, neutral value, so
     * a subtype only overrides what it needs. Several getters return null, not empty objects, so
     * callers still need null checks.
     */
    interface ViewModelAdapter extends ViewModel {

        @Override
        default ViewContext getViewContext() {
            return null;
        }

        @Override
        default void setEditable(boolean editable) {
            // ignore
        }

        @Override
        default EditDesc getEditDesc(int columnIndex) {
            return null;
        }

        @Override
        default void setEditing(boolean editing, boolean fire) {
            //ignore
        }

        @Override
        default boolean isModified() {
            return false;
        }

        /**
         * Confirm the edited row values from the edit component and end the
         * edit mode.
         */
        @Override
        default void confirm(final Consumer<Void> onConfirmBeforeFire) {
            // ignore
        }

        @Override
        default String checkValueAt(Object aValue, int rowIndex, int columnIndex) {
            // No error message means the value is accepted.
            return null;
        }

        @Override
        default boolean isNotNull(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * Check entered user data.
         */
        @Override
        default Object checkValue(Object aValue, int rowIndex, int columnIndex) throws Exception {
            // Accepts any input unchanged, so adapters never reject or convert user data.
            return aValue;
        }

        /**
         * Get the color to be displayed in a table for the specified row and
         * column.
         *
         * @param rowIndex    the row index to get color.
         * @param columnIndex the column index to get color.
         * @return The color of the cell.
         */
        @Override
        default Color getTableColor(int rowIndex, int columnIndex) {
            // The renderer's no-color marker, so the table's own default color applies.
            return XcnfRenderer.NONE_COLOR;
        }

        /**
         * Get the color to be displayed in a mask or form for the specified row and
         * column.
         *
         * @param rowIndex    the row index to get color.
         * @param columnIndex the column index to get color.
         * @return The color of the cell.
         */
        @Override
        default Color getMaskColor(int rowIndex, int columnIndex) {
            // Masks use the enabled color taken from the global settings each time, so later
            // changes to the settings are picked up.
            return XCNFSettings.getInstance().getEnabledColor();
        }

        /**
         * Gets the alignment for the column at the asked position.
         *
         * @param columnIndex column hint
         * @return left hint
         */
        @Override
        default int getAlignment(final int columnIndex) {
            return SwingConstants.LEFT;
        }

        @Override
        default void setSwitchColumn(int column, Color color) {
            // ignore
        }

        @Override
        default int getSwitchColumn() {
            // -1 means no switch column is set, which agrees with setSwitchColumn ignoring its
            // arguments.
            return -1;
        }

        // ---- table model ----
        @Override
        default int getRowCount() {
            // The adapter presents an empty table with zero rows, so row-based loops never run.
            return 0;
        }

        @Override
        default int getColumnCount() {
            // Zero columns, which also makes the default isModified(int) return false.
            return 0;
        }

        @Override
        default String getColumnName(int columnIndex) {
            return "";
        }

        @Override
        default Class<?> getColumnClass(int columnIndex) {
            return Object.class;
        }

        @Override
        default boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        default Object getValueAt(int rowIndex, int columnIndex) {
            return null;
        }

        /**
         * Writes through the table-model interface are dropped, and getValueAt always returns
         * null.
         */
        @Override
        default void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
            // ignore
        }

        /**
         * Listeners are not stored, so no table events ever reach them.
         */
        @Override
        default void addTableModelListener(TableModelListener l) {
            // ignore
        }

        @Override
        default void removeTableModelListener(TableModelListener l) {
            // ignore
        }

        @Override
        default void setViewContext(ViewContext applicationContext) {
            // ignore
        }

        @Override
        default void addViewModelListener(ViewModelListener listener) {

        }

        @Override
        default void removeViewModelListener(ViewModelListener listener) {

        }

        @Override
        default Dbi getDbi() {
            return null;
        }

        @Override
        default void setDbi(Dbi dbi) {
        }

        @Override
        default void init(int rows) {
        }

        @Override
        default ViewDesc getViewDesc() {
            return null;
        }

        @Override
        default void setViewDesc(ViewDesc viewDesc) {

        }

        @Override
        default AbstractColumnDesc getColumnDesc(int columnIndex) {
            return null;
        }

        @Override
        default AbstractColumnDesc[] getAllColumnDescs() {
            // Empty arrays instead of null, so callers can loop over the result directly.
            return new AbstractColumnDesc[0];
        }

        @Override
        default SelectorDesc getSelectorDesc(int columnIndex) {
            return null;
        }

        @Override
        default SelectorDesc[] getAllSelectorDescs() {
            return new SelectorDesc[0];
        }

        @Override
        default Object getValue(int rowIndex, int columnIndex) {
            return null;
        }

        @Override
        default void setValue(Object value, int rowIndex, int columnIndex) {
        }

        @Override
        default void setVal(Object value, int rowIndex, int columnIndex) {
        }

        @Override
        default void setModified(boolean modified, int row, int column) {
        }

        @Override
        default void resetModified() {
        }

        @Override
        default boolean isNew(int rowIndex) {
            return false;
        }

        @Override
        default boolean isModified(int row, int column) {
            return false;
        }

        @Override
        default boolean isEditing() {
            return false;
        }

        @Override
        default int insertRow() {
            // -1 reports that no row was inserted.
            return -1;
        }

        @Override
        default int insertRow(int linkRowIndex) {
            // Same as insertRow(): -1 means no row was inserted.
            return -1;
        }

        @Override
        default void setRowInitializationEnabled(boolean enabled) {
        }

        @Override
        default boolean isRowInitalizationEnabled() {
            return false;
        }

        @Override
        default RowInitializer getRowInitializer() {
            return null;
        }

        @Override
        default void setMasterModel(ViewModel masterModel, int masterRow, LinkDesc myLinkDesc) {
        }

        @Override
        default void setMasterModel(ViewModel masterModel, LinkDesc myLinkDesc) {
        }

        @Override
        default ViewModel getMasterModel() {
            return null;
        }

        @Override
        default ViewModel getMasterBaseModel() {
            return null;
        }

        @Override
        default int getMasterBaseRow() {
            // -1 means there is no master row, matching the null master model.
            return -1;
        }

        @Override
        default boolean canInsert(boolean accessControl) {
            return false;
        }

        @Override
        default boolean canDelete(int rowIndex) {
            return false;
        }

        @Override
        default boolean canSort() {
            return false;
        }

        @Override
        default void setMasterRow(int masterRow) {
        }

        @Override
        default void setMasterRows(int[] masterRow) {
        }

        @Override
        default void setMasterRows() {
        }

        @Override
        default String getCurrentTitle() {
            return "";
        }

        @Override
        default void deleteRow(int rowIndex) {
        }

        @Override
        default void deleteRows(int[] rows) {
        }

        @Override
        default void adjustSortColumn() {
        }

        @Override
        default void revertSort() {
        }

        @Override
        default boolean linkSort() {
            // Returns true even though nothing is sorted, so callers proceed as if the link sort
            // succeeded.
            return true;
        }

        @Override
        default boolean sort(int columnIndex, boolean ascending) {
            // Reports success without changing row order.
            return true;
        }

        @Override
        default boolean canCtrlSort(int columnIndex) {
            return false;
        }

        @Override
        default boolean sort(int columnIndex, boolean ascending, boolean ctrlDown, boolean checkWrite) {
            // Reports success without sorting, and ignores the ctrl and write-check flags.
            return true;
        }

        @Override
        default void sort(int columnIndex, boolean ascending, Object[] preSelected) {
        }

        @Override
        default void setSortModel(int columnIndex, ViewModel model, int idIndex) {
        }

        @Override
        default void setSortColumn(String colName, boolean isMaster) {
        }

        @Override
        default int getSortIndex() {
            // -1 means no sort column is applied.
            return -1;
        }

        @Override
        default int upElement(int index) {
            // The element keeps its position; the returned index equals the argument.
            return index;
        }

        @Override
        default int downElement(int index) {
            // The element keeps its position, as in upElement.
            return index;
        }

        @Override
        default void exchangeRows(int index1, int index2) {
        }

        @Override
        default void setExpanded(boolean expanded) {
        }

        @Override
        default boolean isExpanded() {
            return false;
        }

        @Override
        default void save(boolean showInfo) throws IOException {
        }

        @Override
        default void rollback() {
        }

        @Override
        default void store() throws DbiException {
        }

        @Override
        default void store(boolean doInsert, boolean doUpdate, boolean doDelete) throws DbiException {
        }

        @Override
        default void commit() {
        }

        @Override
        default void refresh() throws IOException {
            // A plain refresh goes through the condition overload with an empty condition, so
            // overriding refresh(Condition) also changes the no-argument form.
            refresh(Condition.of());
        }

        @Override
        default void refresh(Condition whereClause) throws IOException {
        }

        @Override
        default void refreshByTerm(Condition whereClause) throws IOException {
        }

        @Override
        default void clear() {
        }

        @Override
        default void refreshDbi(boolean doInsert, Condition where, boolean directWhereClause) throws SQLException {
        }

        @Override
        default void loadFromDbi() {
        }

        @Override
        default void storeSetValues(int index, Object[] idValues, int[] colMap, Object[] values) throws SQLException {
        }

        @Override
        default void refreshRow(int row) {
        }

        @Override
        default void refreshRows(int[] rows) {
        }

        @Override
        default void removeDependentRows(int row) {
        }

        @Override
        default void refresh(int mRowIndex, int mColumnIndex) throws IOException {
        }

        @Override
        default ViewModel makeClone() {
            // Returns null; no clone is made.
            return null;
        }

        @Override
        default ViewModel getBaseModel() {
            // With no separate base, the adapter is its own base model; getBaseRow, getInverseRow,
            // getValueIndex and getRowIndex all map rows one to one to match this.
            return this;
        }

        @Override
        default int getBaseRow(int row) {
            // Identity mapping, consistent with getBaseModel returning this.
            return row;
        }

        @Override
        default int[] getKeyIndizes() {
            // No key columns, so getKeys returns an empty array as well.
            return new int[0];
        }

        @Override
        default Object[] getKeys(int row) {
            return new Object[0];
        }

        @Override
        default int resolveKeys(int row, Object[] keys) {
            // -1 reports that the keys match no row.
            return -1;
        }

        @Override
        default ViewSatellite getSatellite() {
            return null;
        }

        /**
         * Returns null; callers of this deprecated overload must handle the missing copy.
         */
        @Override
        default ViewModel copy(int[] rows, boolean createDbiMap) {
            // ignore
            return null;
        }

        /**
         * Returns null, as with the other deprecated copy overload.
         */
        @Override
        default ViewModel copy(int[] rows, SimpleViewModel destModel) {
            // ignore
            return null;
        }


        @Override
        default int[] paste(final TableModel srcModel, final int[] srcRows, final int[] srcColumns, final int[] dstRows,
                            final boolean accessControl, final boolean nullUnderrun) {
            // A null srcRows gives an empty result; otherwise every entry is -1, the documented
            // marker that no row was pasted, so callers always get one slot per source row.
            final var result = new int[srcRows == null ? 0 : srcRows.length];
            Arrays.fill(result, -1);
            return result;
        }

        @Override
        default void setViewPanel(ViewPanel viewPanel) {
            // ignore

        }

        @Override
        default ViewPanel getViewPanel() {
            return null;
        }

        @Override
        default RawModel getRawModel() {
            // A fresh anonymous raw model is built on each call, so two calls never return the
            // same instance and state set on one is not seen through the next.
            return new DefaultRawModel() {
                @Override
                public ViewModel getViewModel() {
                    // The raw model cannot lead back to its view model; any caller that walks from
                    // the raw model to its owner fails here with an exception.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        default void makeEmpty(boolean composedQuery) {
            // ignore
        }

        @Override
        default ViewQuery getSelectQuery(boolean skipOrderBy) {
            return null;
        }

        @Override
        default void addLinkSelectorDesc(SelectorDesc selectorDesc) {
            // ignore
        }

        @Override
        default List<SelectorDesc> getLinkSelectorDescs() {
            // Immutable empty list; callers must not add to it.
            return List.of();
        }

        @Override
        default void clearLinkSelectorDescs() {
        }

        @Override
        default Condition buildWhereUsr(Condition whereTerm, boolean whereTermOnly) {
            // Empty condition: the adapter adds no user filter, even when whereTermOnly is set.
            return Condition.of();
        }

        @Override
        default Validator getValidator() {
            return null;
        }

        @Override
        default Updater getUpdater() {
            // A no-op updater instead of null, so callers can invoke it without a check.
            return Updater.nop();
        }

        @Override
        default void setParentModel(ViewModel parentModel) {
            // ignore
        }

        @Override
        default int[] getMasterIndex() {
            return new int[0];
        }

        @Override
        default int[] getDetailIndex() {
            return new int[0];
        }

        @Override
        default LinkDesc getLinkDesc() {
            return null;
        }

        @Override
        default void remap(boolean partitionally) {
            // ignore

        }

        @Override
        default void setMultipleEdit(boolean multipleEdit) {
        }

        @Override
        default boolean isSelectOn() {
            return false;
        }

        @Override
        default int getInverseRow(int baseRow) {
            return baseRow;
        }

        @Override
        default int getValueIndex(int row) {
            return row;
        }

        @Override
        default int getRowIndex(int baseIndex) {
            return baseIndex;
        }

        @Override
        default boolean disableListeners(boolean disable) {
            // Reports false, which here means listeners were not disabled before this call.
            return false;
        }

        @Override
        default void fireEvent() {
            // ignore
        }

        @Override
        default void addColumns(AbstractColumnDesc[] columns) {
            // ignore
        }

        @Override
        default void removeColumns(int cols) {
            // ignore
        }

        @Override
        default void silentSetValue(Object value, int row, int col) {
            // ignore
        }

        @Override
        default void enableChecks(boolean checks) {
        }

        @Override
        default void setNullFirst(boolean nullFirst) {
        }

        @Override
        default int getLinkedBaseRowCount() {
            return 0;
        }

        @Override
        default void removeAllListeners() {
        }

        @Override
        default List<Integer> insertRowsForMasterSelection() {
            // Immutable empty list: no rows were inserted.
            return List.of();
        }

        @Override
        default boolean isCaseSensitive() {
            return false;
        }

        @Override
        default void setCaseSensitive(boolean caseSensitive) {
        }

        @Override
        default void parseParams(String pars) {
        }

        @Override
        default void preInit() {
        }

        @Override
        default void resize(int initRows) {
        }

        @Override
        default void configure() {
        }

        @Override
        default void setColumnDesc(AbstractColumnDesc[] columnDesc) {
        }

        @Override
        default void setSelectorDesc(SelectorDesc[] selectorDesc) {
        }

        @Override
        default void setInsertBase(int insertBase) {
        }

        @Override
        default void setKeys(int[] keys) {
        }

        @Override
        default void setRowList(List<Object[]> rowList) {
        }

        @Override
        default void setWhere(String where) {
        }

        @Override
        default void removeRows(int[] rows, boolean fire) {
        }

        @Override
        default String getName() {
            return "";
        }
    }


}
