package xcnf.core.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A header renderer that hands the rendering to a delegate; subclasses adjust the delegate or the
 * rendered component.
 */
public abstract class AbstractTableHeaderCellRenderer implements TableCellRenderer {

	private final TableCellRenderer delegate;

	protected AbstractTableHeaderCellRenderer(TableCellRenderer delegate) {
		// The delegate is not checked; a null delegate fails only on the first render.
		this.delegate = delegate;
	}

	protected final TableCellRenderer delegate() {
		return delegate;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Returns the delegate's component unchanged; subclasses override this to change the
		// component, or call delegate() themselves.
		return delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
