/*
 * Implements the ViewModel contract by passing each call, with its arguments unchanged, to the
 * model returned by delegate() and returning that model's result. A subclass can therefore wrap an
 * existing model and override only the calls it wants to change. The one exception is the
 * no-argument refresh(), which goes through this class's own refresh(Condition). delegate() is
 * asked again on every call, while the nested SimpleForwardingViewModel pins it to one non-null
 * model given at construction. Calls the delegate makes internally reach its own methods, not a
 * wrapper's overrides. hasRowAccess, refresh(), getValidator and getUpdater are final, so no
 * wrapper can change them.
 */
package xcnf.core.view.model;

import com.google.common.collect.ForwardingObject;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.initalizer.RowInitializer;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.Variable;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.validator.Validator;

/**
 * Delegating forwarder for the <code>ViewModel</code> interface.
 */
// Note: Must be syncronised with interface's contract!
@SuppressWarnings({"ParameterNumber"})
public abstract class ForwardingViewModel extends ForwardingObject implements ViewModel {

    // Protected and empty because the class keeps no state of its own; every value it reports
    // comes from the model that delegate() supplies.
    protected ForwardingViewModel() {
    }

    // Called afresh by every forwarding method rather than cached, so a subclass decides which
    // model answers each call; Guava's ForwardingObject also uses it for toString. A null result
    // makes each forwarding call fail with a NullPointerException.
    @Override
    protected abstract ViewModel delegate();

    // Runs the delegate's own lookup, so a subclass that overrides getColumnName or getColumnCount
    // does not change which index this returns.
    @Override
    public int findColumn(String columnName) {
        return delegate().findColumn(columnName);
    }

    @Override
    public ViewContext getViewContext() {
        return delegate().getViewContext();
    }

    // The flag is held by the delegate, so isShowDeletedRows below reads back whatever was set
    // here or directly on the delegate.
    @Override
    public void setShowDeletedRows(boolean showDeletedRows) {
        delegate().setShowDeletedRows(showDeletedRows);
    }

    @Override
    public boolean isShowDeletedRows() {
        return delegate().isShowDeletedRows();
    }

    @Override
    public boolean isSelectable(int rowIndex) {
        return delegate().isSelectable(rowIndex);
    }

    @Override
    public void setEditable(boolean editable) {
        delegate().setEditable(editable);
    }

    @Override
    public EditDesc getEditDesc(int columnIndex) {
        return delegate().getEditDesc(columnIndex);
    }

    // The fire flag is passed through unchanged; whether listeners are notified is decided by the
    // delegate alone.
    @Override
    public void setEditing(boolean editing, boolean fire) {
        delegate().setEditing(editing, fire);
    }

    @Override
    public boolean isModified() {
        return delegate().isModified();
    }

    // The consumer is handed over as is; this wrapper neither calls nor wraps it, so it runs
    // whenever the delegate chooses.
    @Override
    public void confirm(Consumer<Void> onConfirmBeforeFireConsumer) {
        delegate().confirm(onConfirmBeforeFireConsumer);
    }

    @Override
    public String checkValueAt(Object value, int rowIndex, int columnIndex) {
        return delegate().checkValueAt(value, rowIndex, columnIndex);
    }

    @Override
    public boolean isNotNull(int rowIndex, int columnIndex) {
        return delegate().isNotNull(rowIndex, columnIndex);
    }

    // Declared to throw Exception so that any checked or unchecked failure from the delegate's
    // check reaches the caller unchanged.
    @Override
    public Object checkValue(Object value, int rowIndex, int columnIndex)
            throws Exception {
        return delegate().checkValue(value, rowIndex, columnIndex);
    }

    @Override
    public Color getTableColor(int rowIndex, int columnIndex) {
        return delegate().getTableColor(rowIndex, columnIndex);
    }

    @Override
    public Color getMaskColor(int rowIndex, int columnIndex) {
        return delegate().getMaskColor(rowIndex, columnIndex);
    }

    @Override
    public int getAlignment(int columnIndex) {
        return delegate().getAlignment(columnIndex);
    }

    @Override
    public void setSwitchColumn(int column, Color color) {
        delegate().setSwitchColumn(column, color);
    }

    @Override
    public int getSwitchColumn() {
        return delegate().getSwitchColumn();
    }

    // Reports exactly the delegate's rows; nothing here adds or hides rows, so row indexes used
    // with getValueAt and the row mappings refer to the same rows.
    @Override
    public int getRowCount() {
        return delegate().getRowCount();
    }

    // Includes any columns added through addColumns, because those are added to the delegate as
    // well.
    @Override
    public int getColumnCount() {
        return delegate().getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return delegate().getColumnName(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return delegate().getColumnClass(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return delegate().isCellEditable(rowIndex, columnIndex);
    }

    // Only one of four write paths: setVal, setValue and silentSetValue are forwarded separately,
    // so overriding this method alone leaves those paths untouched.
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        delegate().setValueAt(aValue, rowIndex, columnIndex);
    }

    // Registers the listener with the delegate itself, so table events reach it directly and this
    // wrapper cannot filter or rewrite them.
    @Override
    public void addTableModelListener(TableModelListener listener) {
        delegate().addTableModelListener(listener);
    }

    @Override
    public void removeTableModelListener(TableModelListener listener) {
        delegate().removeTableModelListener(listener);
    }

    @Override
    public void setViewContext(ViewContext ctx) {
        delegate().setViewContext(ctx);
    }

    // View-model listeners are likewise registered on the delegate and are notified without
    // passing through this wrapper.
    @Override
    public void addViewModelListener(ViewModelListener listener) {
        delegate().addViewModelListener(listener);
    }

    @Override
    public void removeViewModelListener(ViewModelListener listener) {
        delegate().removeViewModelListener(listener);
    }

    // Returns the supplier, not a map; the variables are produced only when the caller invokes get
    // on it.
    @Override
    public Supplier<Map<String, Variable>> getVariableMapSupplier() {
        return delegate().getVariableMapSupplier();
    }

    @Override
    public Dbi getDbi() {
        return delegate().getDbi();
    }

    @Override
    public void setDbi(Dbi dbi) {
        delegate().setDbi(dbi);
    }

    // The row count goes to the delegate; resize further down is forwarded independently and does
    // not pass through this method.
    @Override
    public void init(int rows) {
        delegate().init(rows);
    }

    @Override
    public ViewDesc getViewDesc() {
        return delegate().getViewDesc();
    }

    @Override
    public void setViewDesc(ViewDesc viewDesc) {
        delegate().setViewDesc(viewDesc);
    }

    // The index is in the delegate's column space, which is also this model's because no column
    // remapping happens here.
    @Override
    public AbstractColumnDesc getColumnDesc(int columnIndex) {
        return delegate().getColumnDesc(columnIndex);
    }

    @Override
    public AbstractColumnDesc[] getAllColumnDescs() {
        return delegate().getAllColumnDescs();
    }

    @Override
    public SelectorDesc getSelectorDesc(int selectorIndex) {
        return delegate().getSelectorDesc(selectorIndex);
    }

    @Override
    public SelectorDesc[] getAllSelectorDescs() {
        return delegate().getAllSelectorDescs();
    }

    @Override
    public AccessDesc[] getAccessDescs() {
        return delegate().getAccessDescs();
    }

    // getValue below is a separate forward, so a subclass overriding only this method does not
    // change what getValue returns.
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return delegate().getValueAt(rowIndex, columnIndex);
    }

    @Override
    public Object getValue(int rowIndex, int columnIndex) {
        return delegate().getValue(rowIndex, columnIndex);
    }

    // Distinct from setValueAt, setValue and silentSetValue; each reaches the delegate through its
    // own method.
    @Override
    public void setVal(Object value, int rowIndex, int columnIndex) {
        delegate().setVal(value, rowIndex, columnIndex);
    }

    @Override
    public boolean isNew(int rowIndex) {
        return delegate().isNew(rowIndex);
    }

    @Override
    public boolean isModified(int rowIndex) {
        return delegate().isModified(rowIndex);
    }

    @Override
    public boolean isModified(int rowIndex, int columnIndex) {
        return delegate().isModified(rowIndex, columnIndex);
    }

    @Override
    public boolean isEditing() {
        return delegate().isEditing();
    }

    // The returned index comes from the delegate and, since nothing here remaps rows, it is valid
    // for this model as well.
    @Override
    public int insertRow() {
        return delegate().insertRow();
    }

    @Override
    public int insertRow(int linkRowIndex) {
        return delegate().insertRow(linkRowIndex);
    }

    @Override
    public void setRowInitializationEnabled(boolean enabled) {
        delegate().setRowInitializationEnabled(enabled);
    }

    @Override
    public boolean isRowInitalizationEnabled() {
        return delegate().isRowInitalizationEnabled();
    }

    @Override
    public RowInitializer getRowInitializer() {
        return delegate().getRowInitializer();
    }

    // The two setMasterModel overloads forward separately; neither calls the other in this class.
    @Override
    public void setMasterModel(ViewModel masterModel, int masterRow, LinkDesc linkDesc) {
        delegate().setMasterModel(masterModel, masterRow, linkDesc);
    }

    @Override
    public void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
        delegate().setMasterModel(masterModel, linkDesc);
    }

    @Override
    public ViewModel getMasterModel() {
        return delegate().getMasterModel();
    }

    @Override
    public void setMasterRow(int masterRow) {
        delegate().setMasterRow(masterRow);
    }

    // The array reaches the delegate as given; this class neither checks nor copies it.
    @Override
    public void setMasterRows(int[] masterRows) {
        delegate().setMasterRows(masterRows);
    }

    @Override
    public void setMasterRows() {
        delegate().setMasterRows();
    }

    @Override
    public ViewModel getMasterBaseModel() {
        return delegate().getMasterBaseModel();
    }

    @Override
    public int getMasterBaseRow() {
        return delegate().getMasterBaseRow();
    }

    // accessControl is passed through; any access decision is made by the delegate.
    @Override
    public boolean canInsert(boolean accessControl) {
        return delegate().canInsert(accessControl);
    }

    @Override
    public boolean canDelete(int rowIndex) {
        return delegate().canDelete(rowIndex);
    }

    @Override
    public boolean canSort() {
        return delegate().canSort();
    }

    // Final, so no wrapper can grant or deny row access differently from the delegate.
    @Override
    public final boolean hasRowAccess(int rowIndex) {
        return delegate().hasRowAccess(rowIndex);
    }

    @Override
    public String getCurrentTitle() {
        return delegate().getCurrentTitle();
    }

    @Override
    public void deleteRow(int rowIndex) {
        delegate().deleteRow(rowIndex);
    }

    // As with setMasterRows, the array is handed over unchecked and uncopied.
    @Override
    public void deleteRows(int[] rowIndex) {
        delegate().deleteRows(rowIndex);
    }

    @Override
    public void adjustSortColumn() {
        delegate().adjustSortColumn();
    }

    @Override
    public void revertSort() {
        delegate().revertSort();
    }

    @Override
    public boolean linkSort() {
        return delegate().linkSort();
    }

    // The three sort overloads each forward on their own and none calls another. A wrapper that
    // changes sorting therefore has to override all three, since a caller may use any of them.
    @Override
    public boolean sort(int columnIndex, boolean ascending) {
        return delegate().sort(columnIndex, ascending);
    }

    @Override
    public boolean canCtrlSort(int columnIndex) {
        return delegate().canCtrlSort(columnIndex);
    }

    @Override
    public boolean sort(int columnIndex, boolean ascending, boolean ctrl, boolean passThrough) {
        return delegate().sort(columnIndex, ascending, ctrl, passThrough);
    }

    // Third sort entry point; the list is forwarded untouched together with the column and
    // direction.
    @Override
    public void sort(int columnIndex, boolean ascending, Object[] list) {
        delegate().sort(columnIndex, ascending, list);
    }

    @Override
    public void setSortModel(int columnIndex, ViewModel model, int modelColumnIndex) {
        delegate().setSortModel(columnIndex, model, modelColumnIndex);
    }

    @Override
    public void setSortColumn(String columnName, boolean detailOnly) {
        delegate().setSortColumn(columnName, detailOnly);
    }

    @Override
    public int getSortIndex() {
        return delegate().getSortIndex();
    }

    @Override
    public int upElement(int rowIndex) {
        return delegate().upElement(rowIndex);
    }

    @Override
    public int downElement(int rowIndex) {
        return delegate().downElement(rowIndex);
    }

    @Override
    public void exchangeRows(int rowIndex1, int rowIndex2) {
        delegate().exchangeRows(rowIndex1, rowIndex2);
    }

    @Override
    public void setExpanded(boolean expanded) {
        delegate().setExpanded(expanded);
    }

    @Override
    public boolean isExpanded() {
        return delegate().isExpanded();
    }

    // Any IOException from the delegate propagates unchanged. commit here is only a flag passed
    // along and does not invoke commit() below.
    @Override
    public void save(boolean commit)
            throws IOException {
        delegate().save(commit);
    }

    @Override
    public void rollback() {
        delegate().rollback();
    }

    // The no-argument store and the three-flag store forward independently; neither calls the
    // other here.
    @Override
    public void store()
            throws DbiException {
        delegate().store();
    }

    @Override
    public void store(boolean insertions, boolean updates, boolean deletions)
            throws DbiException {
        delegate().store(insertions, updates, deletions);
    }

    @Override
    public void commit() {
        delegate().commit();
    }

    // Calls this class's refresh(Condition) instead of the delegate's refresh(), so a subclass
    // override of refresh(Condition) also governs the no-argument form. Because this method is
    // final, that route cannot be bypassed. For example, a wrapper that narrows refresh(Condition)
    // receives Condition.of() through here.
    @Override
    public final void refresh()
            throws IOException {
        refresh(Condition.of());
    }

    // Target of refresh() above. Overriding it affects both of those entry points, but not
    // refreshByTerm, refreshDbi or refresh(int, int), which forward separately.
    @Override
    public void refresh(Condition whereTerm)
            throws IOException {
        delegate().refresh(whereTerm);
    }

    @Override
    public void refreshByTerm(Condition whereTerm)
            throws IOException {
        delegate().refreshByTerm(whereTerm);
    }

    @Override
    public void clear() {
        delegate().clear();
    }

    @Override
    public void destroy() {
        delegate().destroy();
    }

    // All three arguments reach the delegate unchanged, and any SQLException from it passes
    // through to the caller.
    @Override
    public void refreshDbi(boolean fire, Condition whereTerm, boolean whereTermOnly)
            throws SQLException {
        delegate().refreshDbi(fire, whereTerm, whereTermOnly);
    }

    @Override
    public void loadFromDbi() {
        delegate().loadFromDbi();
    }

    // All four arguments are passed as given, and any SQLException from the delegate propagates.
    @Override
    public void storeSetValues(int rowIndex, Object[] key, int[] columnIndex, Object[] value)
            throws SQLException {
        delegate().storeSetValues(rowIndex, key, columnIndex, value);
    }

    @Override
    public void setValue(Object value, int rowIndex, int columnIndex) {
        delegate().setValue(value, rowIndex, columnIndex);
    }

    @Override
    public void refreshRow(int rowIndex) {
        delegate().refreshRow(rowIndex);
    }

    @Override
    public void refreshRows(int[] rows) {
        delegate().refreshRows(rows);
    }

    @Override
    public void removeDependentRows(int satIndex) {
        delegate().removeDependentRows(satIndex);
    }

    @Override
    public void refresh(int rowIndex, int columnIndex)
            throws IOException {
        delegate().refresh(rowIndex, columnIndex);
    }

    // The clone comes straight from the delegate and is not wrapped here, so any behaviour a
    // subclass adds is absent from it.
    @Override
    public ViewModel makeClone() {
        return delegate().makeClone();
    }

    @Override
    public ViewModel getBaseModel() {
        // Returns the delegate's base model, so base rows agree with getInverseRow.
        return delegate().getBaseModel();
    }

    @Override
    public int getBaseRow(int rowIndex) {
        // Maps through the delegate, matching getBaseModel() and getInverseRow.
        return delegate().getBaseRow(rowIndex);
    }

    @Override
    public int[] getKeyIndizes() {
        return delegate().getKeyIndizes();
    }

    @Override
    public Object[] getKeys(int rowIndex) {
        return delegate().getKeys(rowIndex);
    }

    @Override
    public int resolveKeys(int rowIndex, Object[] keys) {
        return delegate().resolveKeys(rowIndex, keys);
    }

    @Override
    public ViewSatellite getSatellite() {
        return delegate().getSatellite();
    }

    // Like makeClone, returns the delegate's result without wrapping it in this forwarder; the
    // overload below does the same.
    @Override
    public ViewModel copy(int[] selected, boolean simple) {
        return delegate().copy(selected, simple);
    }

    @Override
    public ViewModel copy(int[] selected, SimpleViewModel newModel) {
        return delegate().copy(selected, newModel);
    }

    // Six arguments are forwarded unchanged, and the returned array is the delegate's.
    @Override
    public int[] paste(TableModel srcModel, int[] selected, int[] srcIndex, int[] dstIndex, boolean accessControl, boolean mustPaste) {
        return delegate().paste(srcModel, selected, srcIndex, dstIndex, accessControl, mustPaste);
    }

    @Override
    public void resetInserted() {
        delegate().resetInserted();
    }

    @Override
    public void resetModified() {
        delegate().resetModified();
    }

    @Override
    public void setModified(boolean modified, int row, int column) {
        delegate().setModified(modified, row, column);
    }

    @Override
    public void setViewPanel(ViewPanel parent) {
        delegate().setViewPanel(parent);
    }

    @Override
    public ViewPanel getViewPanel() {
        return delegate().getViewPanel();
    }

    // Hands out the delegate's RawModel, so code that reads through it skips every override in a
    // subclass of this class.
    @Override
    public RawModel getRawModel() {
        return delegate().getRawModel();
    }

    @Override
    public void makeEmpty(boolean fire) {
        delegate().makeEmpty(fire);
    }

    @Override
    public ViewQuery getSelectQuery(boolean orderBy) {
        return delegate().getSelectQuery(orderBy);
    }

    @Override
    public void addLinkSelectorDesc(SelectorDesc selectorDesc) {
        delegate().addLinkSelectorDesc(selectorDesc);
    }

    @Override
    public List<SelectorDesc> getLinkSelectorDescs() {
        return delegate().getLinkSelectorDescs();
    }

    @Override
    public void clearLinkSelectorDescs() {
        delegate().clearLinkSelectorDescs();
    }

    @Override
    public Condition buildWhereUsr(Condition whereTerm, boolean whereTermOnly) {
        return delegate().buildWhereUsr(whereTerm, whereTermOnly);
    }

    // Final, like getUpdater, so both always come from the delegate.
    @Override
    public final Validator getValidator() {
        return delegate().getValidator();
    }

    @Override
    public final Updater getUpdater() {
        return delegate().getUpdater();
    }

    @Override
    public void setParentModel(ViewModel model) {
        delegate().setParentModel(model);
    }

    @Override
    public int[] getMasterIndex() {
        return delegate().getMasterIndex();
    }

    @Override
    public int[] getDetailIndex() {
        return delegate().getDetailIndex();
    }

    @Override
    public LinkDesc getLinkDesc() {
        return delegate().getLinkDesc();
    }

    @Override
    public void remap(boolean fire) {
        delegate().remap(fire);
    }

    @Override
    public void setMultipleEdit(boolean mode) {
        delegate().setMultipleEdit(mode);
    }

    @Override
    public boolean isSelectOn() {
        return delegate().isSelectOn();
    }

    // getInverseRow, getValueIndex and getRowIndex all answer in the delegate's index space, which
    // is also this model's because nothing here remaps rows.
    @Override
    public int getInverseRow(int baseRow) {
        return delegate().getInverseRow(baseRow);
    }

    @Override
    public int getValueIndex(int rowIndex) {
        return delegate().getValueIndex(rowIndex);
    }

    @Override
    public int getRowIndex(int valueIndex) {
        return delegate().getRowIndex(valueIndex);
    }

    @Override
    public boolean disableListeners(boolean disabled) {
        return delegate().disableListeners(disabled);
    }

    @Override
    public void fireEvent() {
        delegate().fireEvent();
    }

    // Columns are added to the delegate, and afterwards getColumnCount, getColumnDesc and
    // getValueAt see them through forwarding. A subclass that serves such a column itself must
    // override getValueAt for that index.
    @Override
    public void addColumns(AbstractColumnDesc[] additionalColumnDescs) {
        delegate().addColumns(additionalColumnDescs);
    }

    @Override
    public void removeColumns(int rem) {
        delegate().removeColumns(rem);
    }

    // A fourth write path besides setValueAt, setVal and setValue; overrides of those three do not
    // affect it.
    @Override
    public void silentSetValue(Object value, int rowIndex, int columnIndex) {
        delegate().silentSetValue(value, rowIndex, columnIndex);
    }

    @Override
    public void enableChecks(boolean enabled) {
        delegate().enableChecks(enabled);
    }

    @Override
    public void setNullFirst(boolean nullFirst) {
        delegate().setNullFirst(nullFirst);
    }

    @Override
    public int getLinkedBaseRowCount() {
        return delegate().getLinkedBaseRowCount();
    }

    @Override
    public void removeAllListeners() {
        delegate().removeAllListeners();
    }

    @Override
    public List<Integer> insertRowsForMasterSelection() {
        return delegate().insertRowsForMasterSelection();
    }

    @Override
    public Condition getLinkSql() {
        return delegate().getLinkSql();
    }

    @Override
    public boolean isCaseSensitive() {
        return delegate().isCaseSensitive();
    }

    @Override
    public void setCaseSensitive(boolean caseSensitive) {
        delegate().setCaseSensitive(caseSensitive);
    }

    @Override
    public void parseParams(String params) {
        delegate().parseParams(params);
    }

    @Override
    public void preInit() {
        delegate().preInit();
    }

    // Forwarded independently of init, so overriding one does not intercept the other.
    @Override
    public void resize(int rows) {
        delegate().resize(rows);
    }

    // This JSR-305 annotation asks static analysis tools to flag overrides that skip
    // super.configure(). Without that call, this wrapper never passes configure on to the
    // delegate. Calling super first lets an override read the configured column count.
    @OverridingMethodsMustInvokeSuper
    @Override
    public void configure() {
        delegate().configure();
    }

    // Replaces the delegate's column descriptions, whereas addColumns adds to the existing ones.
    @Override
    public void setColumnDesc(AbstractColumnDesc[] columnDescs) {
        delegate().setColumnDesc(columnDescs);
    }

    @Override
    public void setSelectorDesc(SelectorDesc[] selectorDescs) {
        delegate().setSelectorDesc(selectorDescs);
    }

    @Override
    public void setInsertBase(int insertBase) {
        delegate().setInsertBase(insertBase);
    }

    // idKey reaches the delegate unchanged, and getKeyIndizes above also reads from the delegate.
    @Override
    public void setKeys(int[] idKey) {
        delegate().setKeys(idKey);
    }

    @Override
    public void setRowList(List<Object[]> rowList) {
        delegate().setRowList(rowList);
    }

    @Override
    public void setWhere(String whereTrem) {
        delegate().setWhere(whereTrem);
    }

    @Override
    public void removeRows(int[] selected, boolean fire) {
        delegate().removeRows(selected, fire);
    }

    // Reports the delegate's name; a wrapper has no name of its own unless it overrides this.
    @Override
    public String getName() {
        return delegate().getName();
    }

    /**
     * Abstract simple forwarding model that implements the constructor by
     * accepting any delegating model instance.
     */
    public abstract static class SimpleForwardingViewModel extends ForwardingViewModel {

        /**
         * Set once in the constructor and never reassigned, so every call on this instance reaches
         * the same model.
         */
        private final ViewModel delegate;

        /**
         * requireNonNull makes a null delegate fail here with a NullPointerException rather than
         * on the first forwarded call.
         */
        protected SimpleForwardingViewModel(ViewModel delegate) {
            this.delegate = Objects.requireNonNull(delegate);
        }

        /**
         * Final, so subclasses of this nested class cannot swap the delegate per call the way
         * ForwardingViewModel itself allows.
         */
        @Override
        protected final ViewModel delegate() {
            return delegate;
        }
    }
}
