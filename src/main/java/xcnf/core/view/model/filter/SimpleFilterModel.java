/*
 * Shows a subset of another view model's rows by keeping rowMap, where filter row i stands for
 * delegate row rowMap[i], and translating every row-indexed call through it. Selectors are added,
 * enabled with a value, and take effect only on evaluate(), which rebuilds rowMap from the enabled
 * selectors and the order hook and tells this model's own listeners of a full change. Changes of
 * the other model reach this model through the listener installed in the constructor: single-row
 * updates are passed on under the filter row index, any other change re-evaluates. Inserted rows
 * are appended to rowMap so they stay visible even when no selector matches them.
 */
package xcnf.core.view.model.filter;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.view.model.ForwardingViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;

/**
 * A filter model on top of another view model: its rows are the rows of the other model that match
 * all enabled selectors, in their order. It is re-evaluated whenever the other model changes.
 */
public class SimpleFilterModel extends ForwardingViewModel.SimpleForwardingViewModel implements FilterModel {

  /**
   * Kept in the order added; a row is shown only when every enabled selector matches it, so with
   * none enabled all rows show.
   */
  private final List<AbstractSelector> selectors = new ArrayList<>();
  /**
   * Events carry this model as source; the copy-on-write list lets a listener add or remove
   * listeners while an event is being fired.
   */
  private final List<TableModelListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * Ascending delegate rows unless order() changes them, e.g. delegate rows 0 to 4 with rows 1 and
   * 3 matching give {1, 3}.
   */
  private int[] rowMap = new int[0];

  @ConfigurableConstructor
  public SimpleFilterModel(@ConfigurableParameter(jsonField = "filteredViewModel") ViewModel model) {
    super(model);
    // A single-row update keeps rowMap as it is, so the row stays shown or hidden until the next
    // evaluate even when a tested cell changed; inserts, deletes, multi-row, header and full
    // changes rebuild the rows.
    model.addTableModelListener(event -> {
      if (event.getType() == TableModelEvent.UPDATE && event.getFirstRow() == event.getLastRow()
          && event.getFirstRow() >= 0 && event.getFirstRow() != TableModelEvent.HEADER_ROW) {
        int row = toFilterRow(event.getFirstRow());
        // An update of a hidden row fires nothing.
        if (row != -1) {
          // a column the model does not show (e.g. the mask pane of a column model) updates the row
          int column = event.getColumn() < getColumnCount() ? event.getColumn() : TableModelEvent.ALL_COLUMNS;
          fireTableChanged(new TableModelEvent(this, row, row, column));
        }
      } else {
        evaluate();
      }
    });
    // Builds the first rowMap without an event, as no listener is registered yet.
    remap(false);
  }

  /**
   * A selector comparing the cell value with the selector value.
   */
  private static class ValueSelector extends AbstractSelector {

    /**
     * Kept so makeEmptyClone makes a selector of the same type.
     */
    private final int type;
    private final BiPredicate<Object, Object> predicate;

    ValueSelector(ViewModel model, int column, int type, BiPredicate<Object, Object> predicate) {
      super(model, column);
      this.type = type;
      this.predicate = predicate;
    }

    @Override
    public boolean match(int row) {
      return predicate.test(getDiscriminatorCellValue(row), getSelectorValue());
    }

    @Override
    protected AbstractSelector makeEmptyClone() {
      return new ValueSelector(getModel(), getColumnIndex(), type, predicate);
    }
  }

  /**
   * Null equals only null; numbers compare as doubles, so Integer 1 equals Long 1 and 1.0; other
   * values compare by string form, so 5 equals "5".
   */
  private static boolean equal(Object cell, Object value) {
    return Objects.equals(cell, value) || cell != null && value != null
        && (cell instanceof Number n && value instanceof Number m ? n.doubleValue() == m.doubleValue()
            : cell.toString().equals(value.toString()));
  }

  @Override
  public AbstractSelector addSelector(AbstractSelector selector) {
    // A selector built without a model filters the delegate, on the column it already holds.
    if (selector.getModel() == null) {
      selector.setModel(delegate(), selector.getColumnIndex());
    }
    // Added disabled and without evaluation; callers enable it and call evaluate to see an effect.
    selectors.add(selector);
    return selector;
  }

  @Override
  public AbstractSelector addSelector(int columnIndex, int type) {
    return addSelector(columnIndex, type, List.of());
  }

  /**
   * Type 20 selects the rows linked to the master rows at the given positions among the selected
   * master rows.
   */
  public AbstractSelector addSelector(int columnIndex, int type, List<Integer> params) {
    ViewModel model = delegate();
    AbstractSelector selector = switch (type) {
      case 1, 10 -> new TextSelector(model, columnIndex);
      // With value TRUE, rows whose cell is true, or equal to 1 when not a Boolean, match; with
      // any other value the remaining rows match, e.g. a null cell matches value false.
      case 2 -> new ValueSelector(model, columnIndex, type,
          (cell, value) -> Boolean.TRUE.equals(value) == (cell instanceof Boolean b ? b : equal(cell, 1)));
      // A collection value matches a cell equal to any of its elements; an empty collection
      // matches no row.
      case 3 -> new ValueSelector(model, columnIndex, type,
          (cell, value) -> value instanceof Collection<?> values ? values.stream().anyMatch(v -> equal(cell, v))
              : equal(cell, value));
      case 6 -> new ValueSelector(model, columnIndex, type, SimpleFilterModel::equal);
      // Matches when the numbers share a bit, e.g. cell 6 and value 2 share bit 2; a non-numeric
      // cell or value never matches.
      case 8 -> new ValueSelector(model, columnIndex, type,
          (cell, value) -> cell instanceof Number n && value instanceof Number m && (n.longValue() & m.longValue()) != 0);
      case 9 -> new ValueSelector(model, columnIndex, type, (cell, value) -> !equal(cell, value));
      // Ignores the cell: with params [0] and selected master base rows {4, 7}, only rows whose
      // master base row is 4 match; positions beyond the selected master rows are skipped. The
      // delegate needs a satellite.
      case 20 -> new ValueSelector(model, columnIndex, type, (cell, value) -> true) {
        @Override
        public boolean match(int row) {
          int[] masterRows = model.getSatellite().getBaseRowIndizes();
          int masterRow = model.getSatellite().resolveBaseRowIndex(model.getBaseRow(row));
          return params.stream().anyMatch(index -> index < masterRows.length && masterRows[index] == masterRow);
        }

        // The clone passes match and further cloning back to this selector, so it keeps its params
        // and model.
        @Override
        protected AbstractSelector makeEmptyClone() {
          AbstractSelector self = this;
          return new ValueSelector(getModel(), getColumnIndex(), type, (cell, value) -> true) {
            @Override
            public boolean match(int row) {
              return self.match(row);
            }

            @Override
            protected AbstractSelector makeEmptyClone() {
              return self.makeEmptyClone();
            }
          };
        }
      };
      default -> throw new IllegalArgumentException("unknown selector type " + type);
    };
    // named after its column, as FilterModels.findSelector finds it
    selector.setName(columnIndex == -1 ? null : model.getColumnName(columnIndex));
    return addSelector(selector);
  }

  @Override
  public AbstractSelector getSelector(int index) {
    // Returns null past the end, which ends the scan in FilterModels.findSelector.
    return index < selectors.size() ? selectors.get(index) : null;
  }

  @Override
  public void removeSelector(AbstractSelector selector) {
    selectors.remove(selector);
    evaluate();
  }

  @Override
  public void replaceSelector(AbstractSelector oldSelector, AbstractSelector newSelector) {
    // Replacing does not evaluate; an unknown old selector means the new one is appended.
    newSelector.setModel(oldSelector.getModel(), oldSelector.getColumnIndex());
    newSelector.setName(oldSelector.getName());
    int index = selectors.indexOf(oldSelector);
    if (index == -1) {
      selectors.add(newSelector);
    } else {
      selectors.set(index, newSelector);
    }
  }

  @Override
  public void clearSelectors() {
    selectors.clear();
    evaluate();
  }

  @Override
  public void enableSelector(AbstractSelector selector) {
    // Enabling or disabling only flags the selector; rowMap changes on the next evaluate.
    selector.setEnabled(true);
  }

  @Override
  public void enableSelector(AbstractSelector selector, Object value) {
    selector.setSelectorValue(value);
    selector.setEnabled(true);
  }

  @Override
  public void disableSelector(AbstractSelector selector) {
    selector.setEnabled(false);
  }

  @Override
  public void disableAllSelectors() {
    selectors.forEach(selector -> selector.setEnabled(false));
  }

  @Override
  public int evaluate() {
    // Always fires a full change, even when rowMap stays equal.
    remap(false);
    fireTableChanged(new TableModelEvent(this));
    return -1;
  }

  @Override
  public int evaluate(AbstractSelector selector, int selectedRow) {
    // The delegate row is taken before remap, e.g. filter row 1 in {1, 3} is delegate row 3; after
    // remap to {0, 3} the result is 1, or -1 if row 3 is hidden.
    int delegateRow = selectedRow >= 0 && selectedRow < rowMap.length ? rowMap[selectedRow] : -1;
    evaluate();
    return delegateRow == -1 ? -1 : toFilterRow(delegateRow);
  }

  @Override
  public int enableSelectorEvaluate(AbstractSelector selector, String value, int selectedRow) {
    enableSelector(selector, value);
    return evaluate(selector, selectedRow);
  }

  /**
   * Refreshes the other model, then applies the selectors anew, as an in-memory model refreshes
   * without an event.
   */
  @Override
  public void refresh(Condition whereTerm) throws IOException {
    // Re-evaluating here covers delegates that refresh without firing an event.
    super.refresh(whereTerm);
    evaluate();
  }

  /**
   * Recomputes the rows from the other model.
   */
  @Override
  public void remap(boolean partially) {
    // Each delegate row is tested against the enabled selectors in turn; the rows kept are then
    // handed to the order hook.
    rowMap = IntStream.range(0, delegate().getRowCount())
        .filter(row -> selectors.stream().filter(AbstractSelector::isEnabled).allMatch(selector -> selector.match(row)))
        .toArray();
    rowMap = order(rowMap);
  }

  /**
   * The generator loads the other model without events, then configures this model.
   */
  @Override
  public void configure() {
    // Remaps without an event after the delegate was loaded during configuration.
    super.configure();
    remap(false);
  }

  /**
   * Hook to order the matching rows of the other model; keeps their order by default.
   */
  protected int[] order(int[] rows) {
    // Subclasses may drop rows as well as reorder them, as ExtendedFilterModel does.
    return rows;
  }

  protected final int toFilterRow(int delegateRow) {
    // Linear search over rowMap; -1 means the delegate row is hidden.
    for (int i = 0; i < rowMap.length; i++) {
      if (rowMap[i] == delegateRow) {
        return i;
      }
    }
    return -1;
  }

  private int toDelegateRow(int row) {
    // Indices outside rowMap pass through unchanged, so -1 stays -1 for the delegate.
    return row >= 0 && row < rowMap.length ? rowMap[row] : row;
  }

  protected final void fireTableChanged(TableModelEvent event) {
    listeners.forEach(listener -> listener.tableChanged(event));
  }

  @Override
  public void addTableModelListener(TableModelListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeTableModelListener(TableModelListener listener) {
    listeners.remove(listener);
  }

  @Override
  public int getRowCount() {
    return rowMap.length;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return delegate().getValueAt(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    delegate().setValueAt(value, toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public Object getValue(int rowIndex, int columnIndex) {
    return delegate().getValue(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public void setValue(Object value, int rowIndex, int columnIndex) {
    delegate().setValue(value, toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public void setVal(Object value, int rowIndex, int columnIndex) {
    delegate().setVal(value, toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public void silentSetValue(Object value, int rowIndex, int columnIndex) {
    delegate().silentSetValue(value, toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return delegate().isCellEditable(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public boolean isSelectable(int rowIndex) {
    return delegate().isSelectable(toDelegateRow(rowIndex));
  }

  @Override
  public String checkValueAt(Object value, int rowIndex, int columnIndex) {
    return delegate().checkValueAt(value, toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public boolean isNotNull(int rowIndex, int columnIndex) {
    return delegate().isNotNull(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public Object checkValue(Object value, int rowIndex, int columnIndex) throws Exception {
    return delegate().checkValue(value, toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public Color getTableColor(int rowIndex, int columnIndex) {
    return delegate().getTableColor(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public Color getMaskColor(int rowIndex, int columnIndex) {
    return delegate().getMaskColor(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public Optional<Color> getForegroundColor(int rowIndex, int columnIndex) {
    return delegate().getForegroundColor(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public boolean isNew(int rowIndex) {
    return delegate().isNew(toDelegateRow(rowIndex));
  }

  @Override
  public boolean isModified(int rowIndex) {
    return delegate().isModified(toDelegateRow(rowIndex));
  }

  @Override
  public boolean isModified(int rowIndex, int columnIndex) {
    return delegate().isModified(toDelegateRow(rowIndex), columnIndex);
  }

  @Override
  public void setModified(boolean modified, int row, int column) {
    delegate().setModified(modified, toDelegateRow(row), column);
  }

  @Override
  public boolean canDelete(int rowIndex) {
    return delegate().canDelete(toDelegateRow(rowIndex));
  }

  @Override
  public void deleteRow(int rowIndex) {
    delegate().deleteRow(toDelegateRow(rowIndex));
  }

  @Override
  public void deleteRows(int[] rows) {
    // Each filter row is translated, so the delegate receives its own indices in the same order.
    delegate().deleteRows(IntStream.of(rows).map(this::toDelegateRow).toArray());
  }

  @Override
  public void removeRows(int[] rows, boolean fire) {
    delegate().removeRows(IntStream.of(rows).map(this::toDelegateRow).toArray(), fire);
  }

  @Override
  public int insertRow() {
    // The delegate's returned row is translated, and appended to rowMap if no selector shows it.
    return toFilterRowAfterInsert(delegate().insertRow());
  }

  @Override
  public int insertRow(int linkRowIndex) {
    return toFilterRowAfterInsert(delegate().insertRow(linkRowIndex));
  }

  /**
   * A new row is shown even if the selectors don't match it.
   */
  private int toFilterRowAfterInsert(int delegateRow) {
    // A negative result of the delegate is passed on unchanged.
    if (delegateRow < 0) {
      return delegateRow;
    }
    int row = toFilterRow(delegateRow);
    if (row == -1) {
      // Appended at the end until the next evaluate, which can hide the row again if no selector
      // matches it.
      rowMap = IntStream.concat(IntStream.of(rowMap), IntStream.of(delegateRow)).toArray();
      row = rowMap.length - 1;
      fireTableChanged(new TableModelEvent(this));
    }
    return row;
  }

  @Override
  public void refreshRow(int rowIndex) {
    delegate().refreshRow(toDelegateRow(rowIndex));
  }

  @Override
  public Object[] getKeys(int rowIndex) {
    return delegate().getKeys(toDelegateRow(rowIndex));
  }

  @Override
  public ViewModel getBaseModel() {
    // The base model comes from the delegate, as filtering does not change what the base rows are.
    return delegate().getBaseModel();
  }

  @Override
  public int getBaseRow(int rowIndex) {
    // The filter row is translated first, then the delegate maps its row to the base.
    return delegate().getBaseRow(toDelegateRow(rowIndex));
  }

  @Override
  public int getInverseRow(int baseRow) {
    // Base row to delegate row by the delegate, then to the filter row; -1 when either step finds
    // nothing.
    int delegateRow = delegate().getInverseRow(baseRow);
    return delegateRow == -1 ? -1 : toFilterRow(delegateRow);
  }

  @Override
  public int getValueIndex(int rowIndex) {
    return delegate().getValueIndex(toDelegateRow(rowIndex));
  }

  @Override
  public int getRowIndex(int valueIndex) {
    // As with getInverseRow, a value index resolves to a filter row only when the row is shown.
    int delegateRow = delegate().getRowIndex(valueIndex);
    return delegateRow == -1 ? -1 : toFilterRow(delegateRow);
  }
}
