/*
 * Wraps another ViewModel and forwards almost every call to it unchanged, so a subclass overrides
 * only the calls whose behaviour it changes. The constructor registers a listener on the wrapped
 * model, and that listener fires the wrapped model's update events again on the adapter, with row
 * numbers mapped through getInverseRow. getBaseModel and getBaseRow are not forwarded: the adapter
 * reports itself as the base model and row numbers as unchanged. getLinkedBaseRowCount and init
 * build on getBaseModel, so a subclass that overrides it also redirects them. getViewContext,
 * setViewContext, setCaseSensitive, setShowDeletedRows and hasRowAccess are final, so subclasses
 * always get the wrapped model's behaviour for these.
 */
package xcnf.core.view.model;

import com.google.common.base.MoreObjects;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.DbiException;
import xcnf.core.util.TableModelEvents;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.initalizer.RowInitializer;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.Variable;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.table.ViewTableModelEvent;
import xcnf.core.view.validator.Validator;

/**
 * Delegates all calls to an encapsulated {@link ViewModel}
 *
 */
public abstract class ViewModelAdapter extends AbstractViewTableModel implements ViewModel {

  private static final long serialVersionUID = 1L;

  /**
   * The wrapped model that every forwarding method calls. It is set once in the constructor, never
   * null, and never replaced.
   */
  protected final ViewModel myEncapsModel;

  /**
   * requireNonNull fails with a NullPointerException before any listener is registered. The
   * listener keeps a reference to this adapter, so the adapter stays reachable as long as the
   * wrapped model holds its listeners.
   */
  protected ViewModelAdapter(ViewModel model) {
    myEncapsModel = Objects.requireNonNull(model);

    // add listener
    myEncapsModel.addTableModelListener(new RefiringWrappedViewModelTableListener(this));
  }

  /**
   * The context lives only in the wrapped model, and both accessors are final. Adapter and wrapped
   * model therefore always share one context.
   */
  @Override
  public final ViewContext getViewContext() {
    return myEncapsModel.getViewContext();
  }

  @Override
  public final void setViewContext(ViewContext ctx) {
    myEncapsModel.setViewContext(ctx);
  }

  @Override
  public boolean isCaseSensitive() {
    return myEncapsModel.isCaseSensitive();
  }

  /**
   * The flag is stored in the wrapped model. isCaseSensitive is not final, so a subclass may
   * report a different value than the one set here.
   */
  @Override
  public final void setCaseSensitive(boolean caseSensitive) {
    myEncapsModel.setCaseSensitive(caseSensitive);
  }

  /**
   * The same split as case sensitivity: the setter is final and forwards, while the getter may be
   * overridden.
   */
  @Override
  public final void setShowDeletedRows(boolean showDeletedRows) {
    myEncapsModel.setShowDeletedRows(showDeletedRows);
  }

  @Override
  public boolean isShowDeletedRows() {
    return myEncapsModel.isShowDeletedRows();
  }

  /**
   * The row index passes through unchanged, so it is read in the wrapped model's row numbering. A
   * subclass that shows rows in a different order must override this and the other row-indexed
   * calls.
   */
  @Override
  public boolean isSelectable(int rowIndex) {
    return myEncapsModel.isSelectable(rowIndex);
  }

  @Override
  public Supplier<Map<String, Variable>> getVariableMapSupplier() {
    return myEncapsModel.getVariableMapSupplier();
  }

  @Override
  public Optional<Object> getParameterValue(String name) {
    return myEncapsModel.getParameterValue(name);
  }

  /**
   * The returned Optional comes straight from the wrapped model. The parameter map itself is the
   * wrapped model's.
   */
  @Override
  public Optional<Object> putParameterValue(String name, Object value) {
    return myEncapsModel.putParameterValue(name, value);
  }

  @Override
  public Dbi getDbi() {
    return myEncapsModel.getDbi();
  }

  @Override
  public void setDbi(Dbi dbi) {
    myEncapsModel.setDbi(dbi);
  }

  /**
   * Columns are the wrapped model's. addColumns and removeColumns also act on it, so the column
   * count seen here follows those calls.
   */
  @Override
  public int getColumnCount() {
    return myEncapsModel.getColumnCount();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return myEncapsModel.getColumnClass(columnIndex);
  }

  @Override
  public String getColumnName(int columnIndex) {
    return myEncapsModel.getColumnName(columnIndex);
  }

  /**
   * Also used by the listener below when it refires an update for all rows as the range 0 to
   * getRowCount() - 1.
   */
  @Override
  public int getRowCount() {
    return myEncapsModel.getRowCount();
  }

  /**
   * Reads from the wrapped model at the same row and column. A subclass that remaps rows has to
   * override both this and setValueAt.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return myEncapsModel.getValueAt(rowIndex, columnIndex);
  }

  /**
   * The write goes to the wrapped model. Adapter listeners hear about it only if the wrapped model
   * fires an UPDATE event that the refiring listener lets through.
   */
  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    myEncapsModel.setValueAt(value, rowIndex, columnIndex);
  }

  @Override
  public Object getValue(int rowIndex, int columnIndex) {
    return myEncapsModel.getValue(rowIndex, columnIndex);
  }

  @Override
  public void setValue(Object value, int rowIndex, int columnIndex) {
    myEncapsModel.setValue(value, rowIndex, columnIndex);
  }

  @Override
  public void silentSetValue(Object value, int rowIndex, int columnIndex) {
    myEncapsModel.silentSetValue(value, rowIndex, columnIndex);
  }

  @Override
  public void setVal(Object value, int rowIndex, int columnIndex) {
    myEncapsModel.setVal(value, rowIndex, columnIndex);
  }

  @Override
  public void setViewDesc(ViewDesc viewDesc) {
    myEncapsModel.setViewDesc(viewDesc);
  }

  @Override
  public ViewDesc getViewDesc() {
    return myEncapsModel.getViewDesc();
  }

  @Override
  public AccessDesc[] getAccessDescs() {
    return myEncapsModel.getAccessDescs();
  }

  @Override
  public EditDesc getEditDesc(int columnIndex) {
    return myEncapsModel.getEditDesc(columnIndex);
  }

  @Override
  public AbstractColumnDesc getColumnDesc(int columnIndex) {
    return myEncapsModel.getColumnDesc(columnIndex);
  }

  @Override
  public AbstractColumnDesc[] getAllColumnDescs() {
    return myEncapsModel.getAllColumnDescs();
  }

  @Override
  public SelectorDesc getSelectorDesc(int selectorIndex) {
    return myEncapsModel.getSelectorDesc(selectorIndex);
  }

  @Override
  public SelectorDesc[] getAllSelectorDescs() {
    return myEncapsModel.getAllSelectorDescs();
  }

  @Override
  public boolean isNew(int rowIndex) {
    return myEncapsModel.isNew(rowIndex);
  }

  @Override
  public boolean isModified(int row) {
    return myEncapsModel.isModified(row);
  }

  @Override
  public boolean isModified(int row, int column) {
    return myEncapsModel.isModified(row, column);
  }

  @Override
  public boolean isModified() {
    return myEncapsModel.isModified();
  }

  @Override
  public boolean isEditing() {
    return myEncapsModel.isEditing();
  }

  /**
   * The indices in the returned list are those the wrapped model assigned.
   */
  @Override
  public List<Integer> insertRowsForMasterSelection() {
    return myEncapsModel.insertRowsForMasterSelection();
  }

  /**
   * The returned row index is in the wrapped model's numbering. A row insert event from the
   * wrapped model is not refired, because the listener drops every non-UPDATE event.
   */
  @Override
  public int insertRow() {
    return myEncapsModel.insertRow();
  }

  @Override
  public int insertRow(int linkRowIndex) {
    return myEncapsModel.insertRow(linkRowIndex);
  }

  @Override
  public void setRowInitializationEnabled(boolean enabled) {
    myEncapsModel.setRowInitializationEnabled(enabled);
  }

  @Override
  public boolean isRowInitalizationEnabled() {
    return myEncapsModel.isRowInitalizationEnabled();
  }

  @Override
  public RowInitializer getRowInitializer() {
    return myEncapsModel.getRowInitializer();
  }

  /**
   * The master link is set on the wrapped model. getMasterModel, getMasterIndex and getDetailIndex
   * then report that link, not anything held by the adapter.
   */
  @Override
  public void setMasterModel(ViewModel masterModel, int masterRow, LinkDesc linkDesc) {
    myEncapsModel.setMasterModel(masterModel, masterRow, linkDesc);
  }

  @Override
  public void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
    myEncapsModel.setMasterModel(masterModel, linkDesc);
  }

  @Override
  public ViewModel getMasterModel() {
    return myEncapsModel.getMasterModel();
  }

  @Override
  public void setMasterRow(int masterRow) {
    myEncapsModel.setMasterRow(masterRow);
  }

  @Override
  public void setMasterRows(int[] masterRow) {
    myEncapsModel.setMasterRows(masterRow);
  }

  @Override
  public void setMasterRows() {
    myEncapsModel.setMasterRows();
  }

  @Override
  public ViewModel getMasterBaseModel() {
    return myEncapsModel.getMasterBaseModel();
  }

  @Override
  public int getMasterBaseRow() {
    return myEncapsModel.getMasterBaseRow();
  }

  @Override
  public boolean canInsert(boolean accessControl) {
    return myEncapsModel.canInsert(accessControl);
  }

  @Override
  public boolean canDelete(int rowIndex) {
    return myEncapsModel.canDelete(rowIndex);
  }

  @Override
  public boolean canSort() {
    return myEncapsModel.canSort();
  }

  /**
   * Final, so row access checks always come from the wrapped model, even when a subclass overrides
   * canDelete or canInsert.
   */
  @Override
  public final boolean hasRowAccess(int rowIndex) {
    return myEncapsModel.hasRowAccess(rowIndex);
  }

  @Override
  public String getCurrentTitle() {
    return myEncapsModel.getCurrentTitle();
  }

  /**
   * Deletion happens in the wrapped model. Its DELETE events are filtered out by the refiring
   * listener, like inserts.
   */
  @Override
  public void deleteRow(int rowIndex) {
    myEncapsModel.deleteRow(rowIndex);
  }

  @Override
  public void deleteRows(int[] rowIndex) {
    myEncapsModel.deleteRows(rowIndex);
  }

  @Override
  public void adjustSortColumn() {
    myEncapsModel.adjustSortColumn();
  }

  @Override
  public void revertSort() {
    myEncapsModel.revertSort();
  }

  @Override
  public boolean linkSort() {
    return myEncapsModel.linkSort();
  }

  /**
   * Sorting reorders the wrapped model. Whether the adapter's listeners see the new order depends
   * on the wrapped model firing an UPDATE event.
   */
  @Override
  public boolean sort(int columnIndex, boolean ascending) {
    return myEncapsModel.sort(columnIndex, ascending);
  }

  @Override
  public boolean canCtrlSort(int columnIndex) {
    return myEncapsModel.canCtrlSort(columnIndex);
  }

  @Override
  public boolean sort(int columnIndex, boolean ascending, boolean ctrl, boolean passThrough) {
    return myEncapsModel.sort(columnIndex, ascending, ctrl, passThrough);
  }

  @Override
  public void sort(int columnIndex, boolean ascending, Object[] list) {
    myEncapsModel.sort(columnIndex, ascending, list);
  }

  @Override
  public void setSortModel(int columnIndex, ViewModel model, int modelColumnIndex) {
    myEncapsModel.setSortModel(columnIndex, model, modelColumnIndex);
  }

  @Override
  public void setSortColumn(String columnName, boolean detailOnly) {
    myEncapsModel.setSortColumn(columnName, detailOnly);
  }

  @Override
  public int getSortIndex() {
    return myEncapsModel.getSortIndex();
  }

  @Override
  public int upElement(int rowIndex) {
    return myEncapsModel.upElement(rowIndex);
  }

  @Override
  public int downElement(int rowIndex) {
    return myEncapsModel.downElement(rowIndex);
  }

  @Override
  public void exchangeRows(int rowIndex1, int rowIndex2) {
    myEncapsModel.exchangeRows(rowIndex1, rowIndex2);
  }

  @Override
  public void setExpanded(boolean expanded) {
    myEncapsModel.setExpanded(expanded);
  }

  @Override
  public boolean isExpanded() {
    return myEncapsModel.isExpanded();
  }

  /**
   * Any IOException from the wrapped model propagates unchanged.
   */
  @Override
  public void save(boolean commit) throws IOException {
    myEncapsModel.save(commit);
  }

  @Override
  public void rollback() {
    myEncapsModel.rollback();
  }

  /**
   * Any DbiException from the wrapped model propagates unchanged. The three-flag overload below
   * forwards in the same way.
   */
  @Override
  public void store() throws DbiException {
    myEncapsModel.store();
  }

  @Override
  public void store(boolean ins, boolean upd, boolean del) throws DbiException {
    myEncapsModel.store(ins, upd, del);
  }

  /**
   * The consumer is handed to the wrapped model, which decides when it runs.
   */
  @Override
  public void confirm(Consumer<Void> onConfirmBeforeFireConsumer) {
    myEncapsModel.confirm(onConfirmBeforeFireConsumer);
  }

  @Override
  public void commit() {
    myEncapsModel.commit();
  }

  /**
   * The condition is passed on unchanged. Any resulting update event comes back through the
   * refiring listener.
   */
  @Override
  public void refresh(Condition whereTerm) throws IOException {
    myEncapsModel.refresh(whereTerm);
  }

  @Override
  public void refreshByTerm(Condition whereTerm) throws IOException {
    myEncapsModel.refreshByTerm(whereTerm);
  }

  @Override
  public void clear() {
    myEncapsModel.clear();
  }

  @Override
  public void refreshDbi(boolean fire, Condition whereTerm, boolean whereTermOnly) throws SQLException {
    myEncapsModel.refreshDbi(fire, whereTerm, whereTermOnly);
  }

  @Override
  public void loadFromDbi() {
    myEncapsModel.loadFromDbi();
  }

  @Override
  public void storeSetValues(int rowIndex, Object[] key, int[] columnIndex, Object[] value) throws SQLException {
    myEncapsModel.storeSetValues(rowIndex, key, columnIndex, value);
  }

  @Override
  public void refreshRow(int rowIndex) {
    myEncapsModel.refreshRow(rowIndex);
  }

  @Override
  public void refreshRows(int[] rows) {
    myEncapsModel.refreshRows(rows);
  }

  @Override
  public void removeDependentRows(int satIndex) {
    myEncapsModel.removeDependentRows(satIndex);
  }

  @Override
  public void refresh(int rowIndex, int columnIndex) throws IOException {
    myEncapsModel.refresh(rowIndex, columnIndex);
  }

  /**
   * Clones the wrapped model, not the adapter. The result lacks this adapter's overrides and its
   * refiring listener.
   */
  @Override
  public ViewModel makeClone() {
    return myEncapsModel.makeClone();
  }

  /**
   * Returns the adapter, not the wrapped model, so code that walks down to the base model stops
   * here. init and getLinkedBaseRowCount depend on this value.
   */
  @Override
  public ViewModel getBaseModel() {
    return this;
  }

  /**
   * Identity mapping: for example, row 5 of the adapter is reported as base row 5. This matches
   * getBaseModel returning the adapter itself.
   */
  @Override
  public int getBaseRow(int rowIndex) {
    return rowIndex;
  }

  @Override
  public int[] getKeyIndizes() {
    return myEncapsModel.getKeyIndizes();
  }

  @Override
  public Object[] getKeys(int rowIndex) {
    return myEncapsModel.getKeys(rowIndex);
  }

  @Override
  public int resolveKeys(int rowIndex, Object[] keys) {
    return myEncapsModel.resolveKeys(rowIndex, keys);
  }

  @Override
  public ViewSatellite getSatellite() {
    return myEncapsModel.getSatellite();
  }

  /**
   * Both copy overloads return whatever the wrapped model builds; the adapter is not part of the
   * result.
   */
  @Override
  public ViewModel copy(int[] selected, boolean simple) {
    return myEncapsModel.copy(selected, simple);
  }

  @Override
  public ViewModel copy(int[] selected, SimpleViewModel newModel) {
    return myEncapsModel.copy(selected, newModel);
  }

  /**
   * The indices in the returned array are those the wrapped model reports for the pasted rows.
   */
  @Override
  public int[] paste(TableModel srcModel, int[] selected, int[] srcIndex, int[] dstIndex, boolean accessControl, boolean bypassAccCtrl) {
    return myEncapsModel.paste(srcModel, selected, srcIndex, dstIndex, accessControl, bypassAccCtrl);
  }

  @Override
  public void resetInserted() {
    myEncapsModel.resetInserted();
  }

  @Override
  public void resetModified() {
    myEncapsModel.resetModified();
  }

  @Override
  public void setModified(boolean mod, int row, int column) {
    myEncapsModel.setModified(mod, row, column);
  }

  @Override
  public void setViewPanel(ViewPanel parent) {
    myEncapsModel.setViewPanel(parent);
  }

  @Override
  public ViewPanel getViewPanel() {
    return myEncapsModel.getViewPanel();
  }

  @Override
  public RawModel getRawModel() {
    return myEncapsModel.getRawModel();
  }

  @Override
  public void makeEmpty(boolean fire) {
    myEncapsModel.makeEmpty(fire);
  }

  @Override
  public ViewQuery getSelectQuery(boolean orderBy) {
    return myEncapsModel.getSelectQuery(orderBy);
  }

  @Override
  public void addLinkSelectorDesc(SelectorDesc selectorDesc) {
    myEncapsModel.addLinkSelectorDesc(selectorDesc);
  }

  @Override
  public List<SelectorDesc> getLinkSelectorDescs() {
    return myEncapsModel.getLinkSelectorDescs();
  }

  @Override
  public void clearLinkSelectorDescs() {
    myEncapsModel.clearLinkSelectorDescs();
  }

  @Override
  public Condition buildWhereUsr(Condition whereTerm, boolean whereTermOnly) {
    return myEncapsModel.buildWhereUsr(whereTerm, whereTermOnly);
  }

  @Override
  public Validator getValidator() {
    return myEncapsModel.getValidator();
  }

  @Override
  public void setParentModel(ViewModel model) {
    myEncapsModel.setParentModel(model);
  }

  @Override
  public int[] getMasterIndex() {
    return myEncapsModel.getMasterIndex();
  }

  @Override
  public int[] getDetailIndex() {
    return myEncapsModel.getDetailIndex();
  }

  @Override
  public LinkDesc getLinkDesc() {
    return myEncapsModel.getLinkDesc();
  }

  @Override
  public void remap(boolean fire) {
    myEncapsModel.remap(fire);
  }

  @Override
  public void setMultipleEdit(boolean mode) {
    myEncapsModel.setMultipleEdit(mode);
  }

  @Override
  public boolean isSelectOn() {
    return myEncapsModel.isSelectOn();
  }

  @Override
  public void setEditing(boolean editing, boolean fire) {
    myEncapsModel.setEditing(editing, fire);
  }

  @Override
  public String checkValueAt(Object value, int rowIndex, int columnIndex) {
    return myEncapsModel.checkValueAt(value, rowIndex, columnIndex);
  }

  @Override
  public int getValueIndex(int rowIndex) {
    return myEncapsModel.getValueIndex(rowIndex);
  }

  /**
   * The refiring listener calls this on the adapter to map wrapped-model rows to adapter rows.
   * Unless a subclass overrides it, the mapping is whatever the wrapped model's getInverseRow
   * returns.
   */
  @Override
  public int getInverseRow(int baseRow) {
    return myEncapsModel.getInverseRow(baseRow);
  }

  @Override
  public int getRowIndex(int valueIndex) {
    return myEncapsModel.getRowIndex(valueIndex);
  }

  /**
   * Acts on the wrapped model's listeners, including the refiring listener registered in the
   * constructor. The previous state is returned as the wrapped model reports it.
   */
  @Override
  public boolean disableListeners(boolean disabled) {
    return myEncapsModel.disableListeners(disabled);
  }

  /**
   * The event is fired by the wrapped model. It reaches the adapter's listeners only through the
   * refiring listener and its filters.
   */
  @Override
  public void fireEvent() {
    myEncapsModel.fireEvent();
  }

  @Override
  public void addColumns(AbstractColumnDesc[] addCds) {
    myEncapsModel.addColumns(addCds);
  }

  @Override
  public void removeColumns(int rem) {
    myEncapsModel.removeColumns(rem);
  }

  @Override
  public void enableChecks(boolean enabled) {
    myEncapsModel.enableChecks(enabled);
  }

  @Override
  public boolean isNotNull(int rowIndex, int columnIndex) {
    return myEncapsModel.isNotNull(rowIndex, columnIndex);
  }

  @Override
  public Object checkValue(Object value, int rowIndex, int columnIndex) throws Exception {
    return myEncapsModel.checkValue(value, rowIndex, columnIndex);
  }

  @Override
  public Color getTableColor(int rowIndex, int columnIndex) {
    return myEncapsModel.getTableColor(rowIndex, columnIndex);
  }

  @Override
  public Color getMaskColor(int rowIndex, int columnIndex) {
    return myEncapsModel.getMaskColor(rowIndex, columnIndex);
  }

  @Override
  public Optional<Color> getForegroundColor(int rowIndex, int columnIndex) {
    return myEncapsModel.getForegroundColor(rowIndex, columnIndex);
  }

  @Override
  public int getAlignment(int columnIndex) {
    return myEncapsModel.getAlignment(columnIndex);
  }

  @Override
  public void setSwitchColumn(int column, Color color) {
    myEncapsModel.setSwitchColumn(column, color);
  }

  @Override
  public int getSwitchColumn() {
    return myEncapsModel.getSwitchColumn();
  }

  @Override
  public void setNullFirst(boolean nullFirst) {
    myEncapsModel.setNullFirst(nullFirst);
  }

  /**
   * With the default getBaseModel this is getRowCount() of the adapter, which forwards to the
   * wrapped model's row count. If a subclass overrides getBaseModel, the count comes from that
   * model instead.
   */
  @Override
  public int getLinkedBaseRowCount() {
    return getBaseModel().getRowCount();
  }

  /**
   * When getBaseModel() returns this adapter, the call goes to the wrapped model. Otherwise it goes
   * to the base model a subclass supplies.
   */
  @Override
  public void init(int rows) {
    (getBaseModel() == this ? myEncapsModel : getBaseModel()).init(rows);
  }

  @Override
  public void setEditable(boolean editable) {
    myEncapsModel.setEditable(editable);
  }

  /**
   * Includes the wrapped model's own toString under the key "encaps". A chain of adapters
   * therefore prints as nested entries.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("encaps", myEncapsModel).toString();
  }

  /**
   * Listener on the wrapped model that fires a change event on the {@code ViewModelAdapter}
   * on changes of the wrapped model.
   *
   */
  static final class RefiringWrappedViewModelTableListener implements TableModelListener {

    /**
     * The adapter on which events are fired again. Row mapping and row counts are also read from
     * it, not from the event's source.
     */
    private final xcnf.core.view.model.ViewModelAdapter model;

    /**
     * Creates a listener for the model
     *
     * @param model The adapter on which the change events are refired
     */
    public RefiringWrappedViewModelTableListener(xcnf.core.view.model.ViewModelAdapter model) {
      this.model = model;
    }

    /**
     * Swing table events have the types INSERT, UPDATE or DELETE. Structure-change and whole-table
     * events are UPDATE events, so they pass this filter.
     */
    @Override
    public void tableChanged(TableModelEvent event) {
      // Row insert and delete events of the wrapped model stop here, so adapter listeners never
      // see them as insert or delete events.
      if (event.getType() != TableModelEvent.UPDATE) {
        // only update events are handled
        return;
      }

      handleTableModelUpdate(event);
    }

    /**
     * The checks run in a fixed order: view events, structure change, whole-table change, all
     * rows, then a mapped row range. A structure event uses the header row as its first row, so it
     * must be caught before the row mapping below would pass that value to getInverseRow.
     */
    private void handleTableModelUpdate(TableModelEvent updateEvent) {
      // Events of this subclass are dropped entirely, so adapter listeners are not told about
      // them.
      if (updateEvent instanceof ViewTableModelEvent) {
        // skip view model events
        return;
      }

      // The test is made by TableModelEvents. The adapter then fires its own structure-changed
      // event, so its listeners rebuild their columns.
      if (TableModelEvents.isStructureChangeEvent(updateEvent)) {
        model.fireTableStructureChanged();
        return;
      }

      if (TableModelEvents.isTableDataChangeEvent(updateEvent)) {
        model.fireTableDataChanged();
        return;
      }

      // Checked against the adapter, not the wrapped model. Such an event is refired as an update
      // of every adapter row, from 0 to getRowCount() - 1.
      if (TableModelEvents.isTableRowUpdateEventForAllRows(updateEvent, model)) {
        model.fireTableRowsUpdated(0, model.getRowCount() - 1);
        return;
      }

      // Only the two end rows are mapped. For example, wrapped rows 3 to 5 with getInverseRow(3) =
      // 7 and getInverseRow(5) = 9 become adapter rows 7 to 9, including every row between them.
      int inverseFirstRow = model.getInverseRow(updateEvent.getFirstRow());
      int inverseLastRow = model.getInverseRow(updateEvent.getLastRow());

      // A result of -1 means that end row has no adapter row. No range can be given, so the whole
      // table is reported as changed.
      if (inverseFirstRow == -1 || inverseLastRow == -1) {
        model.fireTableDataChanged();
        return;
      }

      // The new event has the adapter as its source and the UPDATE type. It keeps the original
      // column, so a single-column change stays a single-column update, and an all-columns event
      // stays all-columns.
      model.fireTableChanged(new TableModelEvent(model, Math.max(0, inverseFirstRow), inverseLastRow == -1 ? model.getRowCount() - 1 : inverseLastRow, updateEvent.getColumn()));
    }

  }
}
