package xcnf.core.view.model.filter;

import java.util.Objects;

import xcnf.core.view.model.ViewModel;

/**
 * Selects the keylist rows whose key equals the value of a column of the edited row; the column
 * is named by the parameters, by default the edited column.
 */
public class DipSelector extends AbstractDynamicSelector {

  private String editColumnName;

  public DipSelector(ViewModel keylistModel, int keyIndex) {
    super(keylistModel, keyIndex);
  }

  @Override
  public void parseParams(String params) {
    // Blank or null params keep the edited column set through setEditColumn.
    editColumnName = params == null || params.isBlank() ? null : params.trim();
  }

  @Override
  public Object getFilterValue() {
    // Looked up on every call so the column follows the current edit model. An unknown name gives
    // -1 and so a null filter value.
    if (editColumnName != null && getEditModel() != null) {
      setEditColumn(getEditModel().findColumn(editColumnName));
    }
    return super.getFilterValue();
  }

  @Override
  public boolean match(int row) {
    // Null equals null, so with no filter value the rows with a null key match.
    return Objects.equals(getDiscriminatorCellValue(row), getFilterValue());
  }

  @Override
  protected AbstractSelector makeEmptyClone() {
    DipSelector clone = new DipSelector(getModel(), getColumnIndex());
    clone.editColumnName = editColumnName;
    return clone;
  }
}
