/*
 * Implements every TableColumnModelListener callback with an empty body, so a subclass overrides
 * only the events it reacts to and ignores the rest.
 */
package xcnf.core.swing;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * A column model listener that does nothing; subclasses override the events they need.
 */
public class NullTableColumnModelListener implements TableColumnModelListener {

	@Override
	public void columnAdded(TableColumnModelEvent e) {
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
	}

	/**
	 * Left empty, so column selection changes pass unnoticed unless a subclass overrides this.
	 */
	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}
}
