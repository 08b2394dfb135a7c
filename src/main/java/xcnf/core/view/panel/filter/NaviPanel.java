/*
 * Row navigation buttons for the view panel's table. makePanel adds four buttons; each one either
 * jumps to a fixed row or moves relative to the selection, and move clamps the target to the rows
 * that exist.
 */
package xcnf.core.view.panel.filter;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import xcnf.core.view.panel.ViewPanel;

/**
 * Navigationsleiste (erste, vorige, nächste, letzte Zeile) für die Tabelle eines ViewPanels.
 */
final class NaviPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient ViewPanel myViewPanel;

	NaviPanel(final ViewPanel viewPanel) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		myViewPanel = viewPanel;
	}

	JPanel makePanel() {
		add(newButton("|<", 0, false));
		add(newButton("<", -1, true));
		add(newButton(">", 1, true));
		// Integer.MAX_VALUE is clamped to the last row.
		add(newButton(">|", Integer.MAX_VALUE, false));
		return this;
	}

	private JButton newButton(final String text, final int step, final boolean relative) {
		final JButton button = new JButton(text);
		// Without a table the click does nothing.
		button.addActionListener(event -> myViewPanel.getOptionalJTable().ifPresent(table -> move(table, step, relative)));
		return button;
	}

	private static void move(final JTable table, final int step, final boolean relative) {
		final int rowCount = table.getRowCount();
		// An empty table is left alone, because no row can be selected.
		if (rowCount == 0) {
			return;
		}
		// With no selection getSelectedRow is -1, so ">" goes to row 0 and "<" to -2, which is
		// clamped to 0.
		final int target = relative ? table.getSelectedRow() + step : step;
		// Example: 10 rows with row 9 selected, ">" targets 10, which is clamped to 9.
		final int row = Math.max(0, Math.min(rowCount - 1, target));
		table.setRowSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
	}
}
