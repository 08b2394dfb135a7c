package xcnf.core.swing;

import javax.swing.table.JTableHeader;

/**
 * The header renderer of the look and feel, as a plain table header uses it.
 */
public class DefaultTableHeaderCellRenderer extends AbstractTableHeaderCellRenderer {

	public DefaultTableHeaderCellRenderer() {
		// A fresh header supplies the renderer of the current look and feel.
		super(new JTableHeader().getDefaultRenderer());
	}
}
