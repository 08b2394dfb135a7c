package xcnf.core.view.model.filter;

import xcnf.core.view.model.ViewModel;

/**
 * A row filter of a {@link FilterModel}: while enabled, only rows of the model it filters that
 * {@link #match(int)} are shown.
 */
public abstract class AbstractSelector implements Cloneable {

  private ViewModel model;
  /**
   * -1 when no column is tested; getDiscriminatorCellValue passes it on to the model as it is.
   */
  private int columnIndex = -1;
  private String name;
  /**
   * A new selector starts disabled, and a filter model applies only enabled ones.
   */
  private boolean enabled;
  private Object selectorValue;

  protected AbstractSelector() {
  }

  /**
   * @param model the filtered model
   * @param columnIndex the column whose values are tested, -1 for none
   */
  protected AbstractSelector(ViewModel model, int columnIndex) {
    this.model = model;
    this.columnIndex = columnIndex;
  }

  /**
   * @param row a row of the filtered model
   */
  public abstract boolean match(int row);

  /**
   * @return a new selector of the same kind on the same model and column, not enabled
   */
  protected abstract AbstractSelector makeEmptyClone();

  public ViewModel getModel() {
    return model;
  }

  /**
   * Model and column are set together, as the column is an index into that model.
   */
  public void setModel(ViewModel model, int columnIndex) {
    this.model = model;
    this.columnIndex = columnIndex;
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Unchecked cast: a wrong T fails with ClassCastException only where the caller uses the value.
   */
  @SuppressWarnings("unchecked")
  public <T> T getSelectorValue() {
    return (T) selectorValue;
  }

  public void setSelectorValue(Object selectorValue) {
    this.selectorValue = selectorValue;
  }

  /**
   * @return the value of the tested column in a row of the filtered model
   */
  protected Object getDiscriminatorCellValue(int row) {
    // The row is a row of the filtered model, not of a filter model above it.
    return model.getValueAt(row, columnIndex);
  }
}
