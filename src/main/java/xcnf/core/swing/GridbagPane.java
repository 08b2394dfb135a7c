package xcnf.core.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that lays out pairs of label and field in a grid of {@link #setColumns(int) columns}:
 * each column is a label cell and a field cell, filled row by row. Optional headers go above the
 * columns; {@link #conclude()} pushes the items to the top.
 */
public class GridbagPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private int columns = 1;
	private double[] weights = new double[0];
	private Insets insets = new Insets(2, 4, 2, 4);

	/** The grid row and the column (of label-field pairs) of the next item. */
	private int row;
	private int column;
	private int headerColumn;

	public GridbagPane() {
		super(new GridBagLayout());
	}

	public void setColumns(int columns) {
		this.columns = Math.max(1, columns);
	}

	/** The horizontal weights of the columns; a column without weight gets 1. */
	public void setWeights(double[] weights) {
		this.weights = weights;
	}

	/** Packs the items tightly, as a command panel needs. */
	public void setCmdPanel() {
		this.insets = new Insets(1, 2, 1, 2);
	}

	/** Puts <code>header</code> above the next column; headers come before the items. */
	public void setColumnHeader(JLabel header) {
		GridBagConstraints c = new GridBagConstraints();
		// The header of column n sits above its field cell, at grid x 2n+1; e.g. the third header
		// goes to x 5.
		c.gridx = headerColumn * 2 + 1;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = insets;
		add(header, c);
		headerColumn++;
		// Items start below the header row.
		row = 1;
	}

	public void addItem(JComponent label, JComponent field, int lines) {
		addItem(label, field, lines, 1);
	}

	/**
	 * Adds a label and its field; the field spans <code>colspan</code> columns and, with more than
	 * one line, grows in height too.
	 */
	public void addItem(JComponent label, JComponent field, int lines, int colspan) {
		// The span is kept within 1 and the column count; e.g. 3 in a 2-column pane becomes 2.
		int span = Math.max(1, Math.min(colspan, columns));
		// An item that does not fit in the rest of the row starts a new row.
		if (column + span > columns) {
			row++;
			column = 0;
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = column * 2;
		c.gridy = row;
		c.insets = insets;
		c.anchor = lines > 1 ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
		if (label != null) {
			add(label, c);
		}
		c = new GridBagConstraints();
		c.gridx = column * 2 + 1;
		c.gridy = row;
		// A field over n columns takes its own cell plus n-1 label-field pairs, 2n-1 cells; e.g. 2
		// columns give 3 cells.
		c.gridwidth = span * 2 - 1;
		c.insets = insets;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = weight(column);
		// Multi-line fields share the spare height by their line count.
		c.weighty = lines > 1 ? lines : 0;
		c.fill = lines > 1 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		add(field, c);
		column += span;
		if (column >= columns) {
			row++;
			column = 0;
		}
	}

	private double weight(int col) {
		return col < weights.length ? weights[col] : 1.0;
	}

	/** Adds a filler below the items that takes the spare height, so the items stay on top. */
	public void conclude() {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// Below the last row, or below the row that is only partly filled.
		c.gridy = column == 0 ? row : row + 1;
		// Tiny, so fields with several lines take nearly all spare height; without such fields the
		// glue takes it all.
		c.weighty = 0.001;
		c.fill = GridBagConstraints.VERTICAL;
		add(Box.createVerticalGlue(), c);
	}
}
