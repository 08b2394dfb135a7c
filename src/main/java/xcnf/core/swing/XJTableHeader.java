package xcnf.core.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table header that shows the full text of a column header as tool tip where the column is too
 * narrow for it. The tips are computed once per column until {@link #resetToolTips()}.
 */
public class XJTableHeader extends JTableHeader {

	private static final long serialVersionUID = 1L;

	private final Map<TableColumn, String> toolTips = new HashMap<>();

	public XJTableHeader() {
		super();
		// A non-null tip registers the header with the tool tip manager, which then asks
		// getToolTipText(MouseEvent).
		setToolTipText("");
	}

	/** Forgets the computed tips, e.g. after the columns were configured anew. */
	public void resetToolTips() {
		toolTips.clear();
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		int viewColumn = columnAtPoint(event.getPoint());
		if (viewColumn < 0 || table == null) {
			return null;
		}
		TableColumn column = getColumnModel().getColumn(viewColumn);
		// Cached per column, so a column keeps its first answer, even if its width changes, until
		// resetToolTips.
		return toolTips.computeIfAbsent(column, c -> {
			Object value = c.getHeaderValue();
			TableCellRenderer renderer = c.getHeaderRenderer() != null ? c.getHeaderRenderer() : getDefaultRenderer();
			Component component = renderer.getTableCellRendererComponent(table, value, false, false, -1, viewColumn);
			// A tip only where the header text is wider than the column; null shows none.
			return component.getPreferredSize().width > c.getWidth() && value != null ? value.toString() : null;
		});
	}
}
