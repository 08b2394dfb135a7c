package xcnf.core.view.dialog;

import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

/**
 * A mask item of the multiple edit dialog: its toggle button tells whether the value is set into
 * all edited rows.
 */
public class MultipleEditMaskItem extends ToggleMaskItem {

  public MultipleEditMaskItem(MaskField maskField, boolean editable, DataModel model, int columnIndex) {
    // Not read-only unless stated.
    this(maskField, editable, model, columnIndex, false);
  }

  public MultipleEditMaskItem(MaskField maskField, boolean editable, DataModel model, int columnIndex,
      boolean readOnly) {
    // The last argument is always false for this item.
    super(maskField, editable, model, columnIndex, readOnly, false);
  }
}
