package xcnf.core.view;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * Reads the values of a table as its renderers show them, e.g. for copying them as text.
 */
public class ViewTableValueRetriever {

  private final JTable table;

  public ViewTableValueRetriever(JTable table) {
    this.table = table;
  }

  /**
   * @param row a view row of the table
   * @param column a view column of the table
   * @return the text shown in the cell, else the cell value
   */
  public Object getValueAt(int row, int column) {
    Object value = table.getValueAt(row, column);
    TableCellRenderer renderer = table.getCellRenderer(row, column);
    // The renderer is asked as for an unselected cell without focus, so the text is the one shown
    // for a plain cell.
    Component component = renderer.getTableCellRendererComponent(table, value, false, false, row, column);
    if (component instanceof JLabel label) {
      return label.getText();
    }
    if (component instanceof JTextComponent text) {
      return text.getText();
    }
    // A renderer that is neither a label nor a text component gives no text, so the model value is
    // returned as it is.
    return value;
  }
}
