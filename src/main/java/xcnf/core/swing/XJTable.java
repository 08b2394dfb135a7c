/*
 * A JTable subclass whose only constructor passes the model to JTable unchanged.
 */
package xcnf.core.swing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * The table of the application.
 */
public class XJTable extends JTable {

	private static final long serialVersionUID = 1L;

	public XJTable(TableModel model) {
		super(model);
	}
}
