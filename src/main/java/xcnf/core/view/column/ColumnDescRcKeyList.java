package xcnf.core.view.column;

import xcnf.core.view.form.builder.RcKeylistField;
import xcnf.core.view.form.builder.RdPanel;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescRcKeyList<K, V> extends ColumnDescMultipleChoiceKeylist<K, V> {

  private RdPanel myRp;

  @Override
  public MaskField createDataField() {
    return new RcKeylistField(myRp);
  }

  /**
   * Sets the {@link RdPanel} that is handed to the data field.
   *
   * @param rdPanel the {@link RdPanel}
   */
  public void setRp(RdPanel rdPanel) {
    myRp = rdPanel;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }

}
