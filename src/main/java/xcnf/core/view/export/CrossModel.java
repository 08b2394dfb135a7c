package xcnf.core.view.export;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.table.TableModel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.util.XColourUtils;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.AbstractInMemoryViewModel;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.initalizer.RowInitializer;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.Variable;
import xcnf.core.view.validator.Validator;

/**
 * Composition of another view model used for cross table export.
 */
public final class CrossModel extends AbstractInMemoryViewModel {

    /**
     * Both baseViewModel and crossValueTable are transient, so a deserialized instance has neither
     * and cannot serve values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The base view model to compose this cross model from
     */
    private final transient ViewModel baseViewModel;

    /**
     * The column count of the base view model
     */
    private final int baseViewModelColumnCount;

    /**
     * The column descriptors of cross values appended to the base views columns
     */
    private AbstractColumnDesc[] crossColumnDescs;

    /**
     * 2-dimensional table model that holds the actual cross column values...
     */
    private transient Object[][] crossValueTable;

    /**
     * Constructor
     * 
     * @param baseViewModel
     */
    public CrossModel(ViewModel baseViewModel) {
        // A null base model is rejected here instead of failing on the first forwarded call.
        Objects.requireNonNull(baseViewModel);
        this.baseViewModel = baseViewModel;
        // Before addColumns is called, the column layout is exactly the base layout and no cross
        // columns exist.
        this.crossColumnDescs = baseViewModel.getAllColumnDescs();
        // This count is fixed at construction and is the boundary between base and cross columns
        // in every index calculation.
        this.baseViewModelColumnCount = this.crossColumnDescs.length;
    }

    /**
     * simply forwards to base model
     */
    @Override
    public boolean isSelectable(int rowIndex) {
        return baseViewModel.isSelectable(rowIndex);
    }

    /**
     * searches the column name in crossColumnDescs
     */
    @Override
    public int findColumn(String columnName) {
        // Base and cross descriptors are searched together in column order, so if a name appears
        // twice the lower index wins. Returns -1 when no column matches, and a null columnName in
        // a descriptor throws.
        for (int k = 0; k < crossColumnDescs.length; k++) {
            if (crossColumnDescs[k].columnName.equals(columnName)) {
                return k;
            }
        }

        return -1;
    }

    /**
     * simply forwards to base model
     */
    @Override
    public Supplier<Map<String, Variable>> getVariableMapSupplier() {
        return baseViewModel.getVariableMapSupplier();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public Optional<Object> getParameterValue(String name) {
        return baseViewModel.getParameterValue(name);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public Optional<Object> putParameterValue(String name, Object value) {
        return baseViewModel.putParameterValue(name, value);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public ViewDesc getViewDesc() {
        return baseViewModel.getViewDesc();
    }

    /**
     * simply forwards to {@link #getColumnDesc(int)}
     */
    @Override
    public EditDesc getEditDesc(int columnIndex) {
        // The edit descriptor is the column descriptor itself, for cross columns as well as base
        // columns.
        return getColumnDesc(columnIndex);
    }

    /**
     * simply forwards to crossColumnDescs
     */
    @Override
    public AbstractColumnDesc getColumnDesc(int columnIndex) {
        return crossColumnDescs[columnIndex];
    }

    /**
     * simply forwards to crossColumnDescs
     */
    @Override
    public AbstractColumnDesc[] getAllColumnDescs() {
        // A clone is returned so callers cannot replace entries in the internal descriptor array.
        return crossColumnDescs.clone();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public boolean isNew(int rowIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public RowInitializer getRowInitializer() {
        return baseViewModel.getRowInitializer();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public ViewModel getMasterModel() {
        return baseViewModel.getMasterModel();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public ViewModel getMasterBaseModel() {
        return baseViewModel.getMasterBaseModel();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getMasterBaseRow() {
        return baseViewModel.getMasterBaseRow();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public boolean canInsert(boolean restricted) {
        return baseViewModel.canInsert(restricted);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public boolean canDelete(int rowIndex) {
        return baseViewModel.canDelete(rowIndex);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public boolean canSort() {
        return baseViewModel.canSort();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setMasterRow(final int masterRow) {
        baseViewModel.setMasterRow(masterRow);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setMasterRows(final int[] masterRow) {
        baseViewModel.setMasterRows(masterRow);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setMasterRows() {
        baseViewModel.setMasterRows();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public String getCurrentTitle() {
        return baseViewModel.getCurrentTitle();
    }

    @Override
    public void exchangeRows(int rowIndex1, int rowIndex2) {
        baseViewModel.exchangeRows(rowIndex1, rowIndex2);

        // The number of cross columns equals the width of each crossValueTable row. When no cross
        // columns exist, this is zero and the loop does nothing.
        int cols = crossColumnDescs.length - baseViewModelColumnCount;

        // The swap has to mirror the one the base model just made, so that cross values stay
        // attached to their rows. It assumes addColumns has already run; otherwise crossValueTable
        // is null.
        for (int k = 0; k < cols; k++) {
            Object crossValue = crossValueTable[rowIndex1][k];
            crossValueTable[rowIndex1][k] = crossValueTable[rowIndex2][k];
            crossValueTable[rowIndex2][k] = crossValue;
        }
    }

    /**
     * Returns the value of the current view model row and column. Depending on the column index, results either from the base view model
     * or crossValueTable.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The split at baseViewModelColumnCount follows from the layout built in addColumns, where
        // the base descriptors come first and the cross descriptors after them.
        if (columnIndex < baseViewModelColumnCount) {
            return baseViewModel.getValueAt(rowIndex, columnIndex);
        } else {
            return crossValueTable[rowIndex][(columnIndex - baseViewModelColumnCount)];
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Base columns are written through to the base model, so any edit here also changes the
        // underlying view. Cross columns only change the local table.
        if (columnIndex < baseViewModelColumnCount) {
            baseViewModel.setValueAt(value, rowIndex, columnIndex);
        } else {
            setVal(value, rowIndex, columnIndex);
        }
    }

    @Override
    public Object getValue(int rowIndex, int columnIndex) {
        // This routes the same way as getValueAt, so both accessors agree on which store holds a
        // column.
        if (columnIndex < baseViewModelColumnCount) {
            return baseViewModel.getValue(rowIndex, columnIndex);
        } else {
            return crossValueTable[rowIndex][(columnIndex - baseViewModelColumnCount)];
        }
    }

    @Override
    public void setValue(Object value, int rowIndex, int columnIndex) {
        if (columnIndex < baseViewModelColumnCount) {
            // This uses the same split as setValueAt. Cross writes go through setVal, which
            // touches nothing but crossValueTable.
            baseViewModel.setValue(value, rowIndex, columnIndex);
        } else {
            setVal(value, rowIndex, columnIndex);
        }
    }

    @Override
    public void setVal(Object value, int rowIndex, int columnIndex) {
        // Only cross columns are meant to reach this method. A base column index would produce a
        // negative offset and throw ArrayIndexOutOfBoundsException instead of writing to the base
        // model.
        crossValueTable[rowIndex][columnIndex - baseViewModelColumnCount] = value;
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int[] getKeyIndizes() {
        return baseViewModel.getKeyIndizes();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public Object[] getKeys(int rowIndex) {
        return baseViewModel.getKeys(rowIndex);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int resolveKeys(int fromRow, Object[] keyValues) {
        return baseViewModel.resolveKeys(fromRow, keyValues);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public ViewPanel getViewPanel() {
        return baseViewModel.getViewPanel();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public List<SelectorDesc> getLinkSelectorDescs() {
        return baseViewModel.getLinkSelectorDescs();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void clearLinkSelectorDescs() {
        baseViewModel.clearLinkSelectorDescs();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int[] getMasterIndex() {
        return baseViewModel.getMasterIndex();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int[] getDetailIndex() {
        return baseViewModel.getDetailIndex();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public LinkDesc getLinkDesc() {
        return baseViewModel.getLinkDesc();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getInverseRow(int fromRow) {
        return baseViewModel.getInverseRow(fromRow);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getValueIndex(int rowIndex) {
        return baseViewModel.getValueIndex(rowIndex);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getRowIndex(int index) {
        return baseViewModel.getRowIndex(index);
    }

    /**
     * Appends given column descriptors to the base models column descriptors...
     * 
     * @param crossColumnDescs
     */
    @Override
    public void addColumns(AbstractColumnDesc[] crossColumnDescs) {
        // This replaces any earlier cross columns instead of adding to them. A second call starts
        // again from the base descriptors plus the new array and discards the previous cross
        // values. Example: 5 base columns and 3 cross descriptors give 8 columns in total.
        this.crossColumnDescs = new AbstractColumnDesc[baseViewModelColumnCount + crossColumnDescs.length];

        // The base descriptors are read again here rather than taken from the old array, because
        // after an earlier call the first baseViewModelColumnCount entries are the only base part.
        // The copy fails if the base model now has fewer columns than it had at construction.
        System.arraycopy(baseViewModel.getAllColumnDescs(), 0, this.crossColumnDescs, 0, baseViewModelColumnCount);
        System.arraycopy(crossColumnDescs, 0, this.crossColumnDescs, baseViewModelColumnCount, crossColumnDescs.length);

        // The table is sized to the base row count at this moment and is never resized. Rows the
        // base model gains later have no cross values, and indexing them throws
        // ArrayIndexOutOfBoundsException.
        int rows = baseViewModel.getRowCount();

        // Every cross cell starts as null. An empty crossColumnDescs array gives rows of length
        // zero, so every index at or above the base column count goes out of bounds.
        this.crossValueTable = new Object[rows][crossColumnDescs.length];
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getLinkedBaseRowCount() {
        return baseViewModel.getLinkedBaseRowCount();
    }

    /**
     * forwards to the column descriptor
     */
    @Override
    public Object checkValue(Object value, int rowIndex, int columnIndex) throws Exception {
        // Every column, base or cross, is checked by its own descriptor with this composite model
        // passed in. So the check sees cross values rather than the base model alone.
        return crossColumnDescs[columnIndex].checkValue(value, this, rowIndex);
    }

    /**
     * forwards to base model for base columns, cross columns have no foreground color
     */
    @Override
    public Optional<Color> getForegroundColor(int rowIndex, int columnIndex) {
        // Cross columns have no foreground color, so an empty Optional lets the renderer fall back
        // to its default.
        return (columnIndex < baseViewModelColumnCount) ? baseViewModel.getForegroundColor(rowIndex, columnIndex) : Optional.empty();
    }

    /**
     * simply forwards to crossColumnDescs
     */
    @Override
    public int getAlignment(int columnIndex) {
        return crossColumnDescs[columnIndex].alignment;
    }

    /**
     * forwards to base model for base columns, otherwise uses the column descriptor
     */
    @Override
    public java.awt.Color getMaskColor(int rowIndex, int columnIndex) {
        if (columnIndex < baseViewModelColumnCount) {
            return baseViewModel.getMaskColor(rowIndex, columnIndex);
        } else {
            // A maskColourNr of 0 means that no mask colour is set, so the enabled color from the
            // global settings is used instead.
            return (crossColumnDescs[columnIndex].maskColourNr != 0) ? XColourUtils.getColor(crossColumnDescs[columnIndex].maskColourNr)
                    : XCNFSettings.getInstance().getEnabledColor();
        }
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getSwitchColumn() {
        return baseViewModel.getSwitchColumn();
    }

    @Override
    public java.awt.Color getTableColor(int rowIndex, int columnIndex) {
        if (columnIndex < baseViewModelColumnCount) {
            return baseViewModel.getTableColor(rowIndex, columnIndex);
        } else {
            // A tableColourNr of 0 means that no table colour is set, and XcnfRenderer.NONE_COLOR
            // is returned.
            return (crossColumnDescs[columnIndex].tableColourNr != 0) ? XColourUtils.getColor(crossColumnDescs[columnIndex].tableColourNr)
                    : XcnfRenderer.NONE_COLOR;
        }
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setEditing(boolean editable, boolean fire) {
        baseViewModel.setEditing(editable, fire);
    }

    /**
     * forwards to base model for base columns, otherwise uses the column descriptor
     */
    @Override
    public boolean isNotNull(int row, int columnIndex) {
        if (columnIndex < baseViewModelColumnCount) {
            return baseViewModel.isNotNull(row, columnIndex);
        } else {
            // The descriptor receives this composite model, so a not-null rule can look at cross
            // values as well.
            return crossColumnDescs[columnIndex].isNotNull(this, row);
        }
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setSwitchColumn(int column, java.awt.Color detailBackgroundColor) {
        baseViewModel.setSwitchColumn(column, detailBackgroundColor);
    }

    /**
     * simply forwards to crossColumnDescs
     */
    @Override
    public int getColumnCount() {
        // This count includes the cross columns once addColumns has run; before that it equals the
        // base column count.
        return crossColumnDescs.length;
    }

    /**
     * simply forwards to base model
     */
    @Override
    public int getRowCount() {
        // Rows are never added or removed here, so the row count is always the base model's row
        // count.
        return baseViewModel.getRowCount();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void init(int columnNum) {
        baseViewModel.init(columnNum);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setEditable(boolean editable) {
        baseViewModel.setEditable(editable);
    }

    /**
     * simply forwards to base model
     */
    @Override
    public ViewContext getViewContext() {
        return baseViewModel.getViewContext();
    }

    /**
     * simply forwards to base model
     */
    @Override
    public void setViewContext(ViewContext viewContext) {
        baseViewModel.setViewContext(viewContext);
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public Dbi getDbi() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setDbi(Dbi dbi) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setViewDesc(ViewDesc viewDesc) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public SelectorDesc getSelectorDesc(int selectorIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public SelectorDesc[] getAllSelectorDescs() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public List<Integer> insertRowsForMasterSelection() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public int insertRow() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public int insertRow(int count) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setRowInitializationEnabled(boolean enable) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public boolean isRowInitalizationEnabled() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setMasterModel(ViewModel masterModel, int masterIndex, LinkDesc linkDesc) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void deleteRow(int rowIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void deleteRows(int[] rows) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void adjustSortColumn() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void revertSort() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public boolean linkSort() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void sort(int columnIndex, boolean ascending, Object[] translations) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setSortModel(int linkIndex, ViewModel baseModel, int baseIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setSortColumn(String columnName, boolean ascending) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public int getSortIndex() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public int upElement(int elementIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public int downElement(int elementIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setExpanded(boolean expanded) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public boolean isExpanded() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void save(boolean singleTransaction) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void rollback() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void store() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void store(boolean insert, boolean update, boolean delete) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void confirm(Consumer<Void> onConfirmBeforeFireConsumer) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void commit() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void refresh(Condition whereTerm) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void refreshByTerm(Condition whereTerm) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void clear() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void refreshDbi(boolean isReinit, Condition whereTerm, boolean forceInit) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void loadFromDbi() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void storeSetValues(int rowIndex, Object[] keyData, int[] columns, Object[] data) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void refreshRow(int rowIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void removeDependentRows(int index) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void refresh(int source, int maxSatellite) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public ViewModel makeClone() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public ViewSatellite getSatellite() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public ViewModel copy(int[] selectedRows, boolean selected) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public ViewModel copy(int[] selectedRows, SimpleViewModel targetModel) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public int[] paste(TableModel srcModel, int[] indexes, int[] rows, int[] columns, boolean clear, boolean onlySelected) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void resetModified() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setModified(boolean modified, int rowIndex, int columnIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setViewPanel(ViewPanel viewPanel) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public RawModel getRawModel() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void makeEmpty(boolean insertRow) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void addLinkSelectorDesc(SelectorDesc linkSelectorDesc) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public Condition buildWhereUsr(Condition whereTerm, boolean includeVariables) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public Validator getValidator() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setParentModel(ViewModel parentModel) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void remap(boolean initVariables) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setMultipleEdit(boolean mode) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public boolean disableListeners(boolean disable) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void fireEvent() {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void removeColumns(int count) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void silentSetValue(Object value, int rowIndex, int columnIndex) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void enableChecks(boolean enabled) {
        throw newUnsupportedOperation();
    }

    /**
     * not supported, method will throw {@link UnsupportedOperationException}
     */
    @Override
    @Deprecated(forRemoval = false)
    public void setNullFirst(boolean nullFirst) {
        throw newUnsupportedOperation();
    }

    /**
     * A shared factory for every operation this export composition does not support, such as
     * editing structure, persistence, sorting and copying.
     */
    private static UnsupportedOperationException newUnsupportedOperation() {
        return new UnsupportedOperationException();
    }

}
