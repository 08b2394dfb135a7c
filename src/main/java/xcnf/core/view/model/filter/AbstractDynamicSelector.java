package xcnf.core.view.model.filter;

import xcnf.core.view.model.ViewModel;

/**
 * A selector of a keylist model whose value comes from the row being edited in another model,
 * e.g. choices depending on another column of the edited row.
 */
public abstract class AbstractDynamicSelector extends AbstractSelector {

  private ViewModel editModel;
  /**
   * -1 means unset; getFilterValue then returns null.
   */
  private int editColumn = -1;
  private int editRow = -1;

  protected AbstractDynamicSelector() {
  }

  protected AbstractDynamicSelector(ViewModel model, int columnIndex) {
    super(model, columnIndex);
  }

  /**
   * Subclasses read their params here; this one ignores them, null included.
   */
  public void parseParams(String params) {
    // no parameters by default
  }

  /**
   * @return the name of the keylist column filtered by this selector
   */
  public String getFilterColumn() {
    // Null without a model or with column -1.
    return getModel() == null || getColumnIndex() < 0 ? null : getModel().getColumnName(getColumnIndex());
  }

  /**
   * @return the value of the edited cell the keylist is filtered with
   */
  public Object getFilterValue() {
    // Null when the edit model, row or column is unset, or the row is past the model's end. A
    // stale row index after rows are removed then gives null, not an exception.
    return editModel == null || editRow < 0 || editColumn < 0 || editRow >= editModel.getRowCount() ? null
        : editModel.getValueAt(editRow, editColumn);
  }

  public ViewModel getEditModel() {
    return editModel;
  }

  public void setEditModel(ViewModel editModel) {
    this.editModel = editModel;
  }

  public void setEditColumn(int editColumn) {
    this.editColumn = editColumn;
  }

  public void setEditRow(int editRow) {
    this.editRow = editRow;
  }

  protected int getEditColumn() {
    return editColumn;
  }
}
