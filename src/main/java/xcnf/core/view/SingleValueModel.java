/*
 * Holds one value in a table model of exactly one row and, once a column description is set, one
 * column; every row and column argument is ignored. setValueAt records a real change, marks the
 * model modified and fires a cell update, while setVal writes without either. resetModified clears
 * the flag, and setEditing fires a data change only when asked.
 */
package xcnf.core.view;

import java.util.Objects;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.AbstractInMemoryViewModel;

/**
 * A model of one value: one row with one column, e.g. for a single field editor outside a view.
 */
public class SingleValueModel extends AbstractInMemoryViewModel {

  private static final long serialVersionUID = 1L;

  private AbstractColumnDesc columnDesc;
  private Object value;
  private boolean modified;
  private boolean editing;

  public SingleValueModel(ViewContext viewContext) {
    setViewContext(viewContext);
  }

  public void setColumnDesc(AbstractColumnDesc columnDesc) {
    this.columnDesc = columnDesc;
    // The description is changed in place to index 0, the only column here; the structure event
    // then lets listeners rebuild their columns.
    columnDesc.columnIndex = 0;
    fireTableStructureChanged();
  }

  @Override
  public AbstractColumnDesc getColumnDesc(int columnIndex) {
    return columnDesc;
  }

  @Override
  public AbstractColumnDesc[] getAllColumnDescs() {
    return columnDesc == null ? new AbstractColumnDesc[0] : new AbstractColumnDesc[] {columnDesc};
  }

  @Override
  public EditDesc getEditDesc(int columnIndex) {
    return columnDesc;
  }

  @Override
  public int getRowCount() {
    return 1;
  }

  @Override
  public int getColumnCount() {
    return columnDesc == null ? 0 : 1;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return columnDesc.getColumnName();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return value;
  }

  @Override
  public Object getValue(int rowIndex, int columnIndex) {
    return value;
  }

  @Override
  public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
    // Objects.equals counts null as equal to null, so writing the same value again neither sets
    // modified nor fires an event.
    if (!Objects.equals(value, newValue)) {
      value = newValue;
      modified = true;
      fireTableCellUpdated(0, 0);
    }
  }

  @Override
  public void setVal(Object newValue, int rowIndex, int columnIndex) {
    // Writes without setting modified or firing, so listeners see nothing of the change.
    value = newValue;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // A cell is editable only with a description whose editable code is not 0.
    return columnDesc != null && columnDesc.editable != 0;
  }

  @Override
  public boolean isModified() {
    return modified;
  }

  @Override
  public boolean isModified(int row, int column) {
    // The one flag answers for every cell, whatever row and column are passed.
    return modified;
  }

  @Override
  public void resetModified() {
    modified = false;
  }

  @Override
  public boolean isEditing() {
    return editing;
  }

  @Override
  public void setEditing(boolean editing, boolean fire) {
    this.editing = editing;
    if (fire) {
      fireTableDataChanged();
    }
  }
}
