package xcnf.core.view.column;

import javax.swing.event.ChangeEvent;

import xcnf.core.view.column.field.EditField;
import xcnf.core.view.form.builder.RdPanel;
import xcnf.core.view.form.pane.MaskField;

/**
 * Size of a row or column of a layout in the {@link RdPanel}: a changed value updates the panel's fields.
 */
public final class ColumnDescRcDouble extends ColumnDescDouble {

  private RdPanel myRp;

  @Override
  public MaskField createDataField() {
    // The panel is taken when the field is created. A later setRp does not reach fields already
    // made. With no panel, the field only stops editing.
    final RdPanel rdPanel = myRp;
    return new EditField() {
      @Override
      protected void onEditingStopped(final ChangeEvent event) {
        // The field finishes its own stop handling before the panel is told.
        super.onEditingStopped(event);
        if (rdPanel != null) {
          rdPanel.selectionChanged();
        }
      }
    };
  }

  /**
   * Sets the {@link RdPanel} told of changed values.
   *
   * @param rdPanel the {@link RdPanel}
   */
  public void setRp(final RdPanel rdPanel) {
    myRp = rdPanel;
  }

  @Override
  public boolean equals(final Object object) {
    // The class is final, so only instances of this class can be equal. hashCode stays consistent
    // because equal objects share super's hash code.
    return object instanceof ColumnDescRcDouble && super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }
}
