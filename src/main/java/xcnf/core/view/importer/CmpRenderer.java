package xcnf.core.view.importer;

import java.awt.Color;
import java.awt.Component;
import java.util.Objects;

import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.table.DataModel;

/**
 * Renders the compare view, where each source row is followed by its destination row: a compared
 * column is marked where the two rows of a pair differ.
 */
final class CmpRenderer extends XcnfRenderer {

  private static final long serialVersionUID = 1L;

  private static final Color DIFF_COLOR = new Color(255, 200, 200);

  private final boolean[] cmpColumns;

  CmpRenderer(boolean[] cmpColumns) {
    this.cmpColumns = cmpColumns;
  }

  @Override
  public Component getColouredComponent(DataModel model, Object value, int row, int column) {
    Component component = super.getColouredComponent(model, value, row, column);
    // Rows are paired as 0 with 1 and 2 with 3, so row 4 is compared with row 5 and row 5 with row
    // 4.
    int other = row ^ 1;
    // A last row without a partner and columns outside the flag array are never marked.
    if (column >= 0 && column < cmpColumns.length && cmpColumns[column] && other < model.getRowCount()
        && !Objects.equals(value, model.getValueAt(other, column))) {
      component.setBackground(DIFF_COLOR);
    }
    return component;
  }
}
