package xcnf.core.view.column.renderer;

import java.awt.Color;
import java.awt.Component;

import xcnf.core.view.table.DataModel;

/**
 * Table renderer that marks the cells of one row whose value differs from the compared row.
 */
public final class DiffRenderer extends XcnfRenderer {

	/** Background of a differing cell. */
	private static final Color DIFF_COLOR = new Color(255, 200, 200);

	/**
	 * -1 matches no row, since model rows start at 0.
	 */
	private int diffRow = -1;

	private boolean[] diff;

	/**
	 * @param row model row to mark, or -1 for none
	 * @param diff per column whether the value differs
	 */
	public void setDiff(final int row, final boolean[] diff) {
		this.diffRow = row;
		// The array is kept, not copied, so later changes to it show on the next repaint.
		this.diff = diff;
	}

	@Override
	public Component getColouredComponent(final DataModel model, final Object value, final int row, final int column) {
		final Component component = super.getColouredComponent(model, value, row, column);
		// Columns beyond the array stay unmarked. A selected cell still gets the selection colour,
		// which is set after this.
		if (row == diffRow && diff != null && column >= 0 && column < diff.length && diff[column]) {
			component.setBackground(DIFF_COLOR);
		}
		return component;
	}
}
