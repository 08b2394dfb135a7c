package xcnf.core.view.form.builder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import xcnf.core.view.model.ViewModels;

/**
 * Cell of the mask designer: shows the label or the component of a node, or stays empty, and
 * carries the marked and reserved state of the cell.
 */
final class RdItemPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Only used in toString.
	 */
	private final int nr;
	private transient RdTableNode node;
	private boolean label;
	private boolean marked;
	private boolean reserved;
	private boolean grid;

	RdItemPanel(int nr) {
		super(new BorderLayout());
		this.nr = nr;
		updateBorder();
	}

	/** Shows the label or the component of the node, and notes this panel in the node's item row. */
	void setNode(RdTableNode node, boolean isLabel) {
		this.node = node;
		this.label = isLabel;
		// Placing a node ends any reservation of the cell.
		reserved = false;
		// The old component is removed first, since the CENTER position holds only one.
		removeAll();
		Component component = isLabel ? node.getLabel() : node.getComponent();
		if (component != null) {
			add(component, BorderLayout.CENTER);
		}
		int row = node.getItemRow(isLabel);
		// The item row notes its panel only when the node has a model and a row.
		if (node.getItemModel() != null && row != -1) {
			ViewModels.silentSetValue(node.getItemModel(), this, row, "ITEM_PANEL");
		}
		// Swing needs revalidate and repaint after the children change.
		revalidate();
		repaint();
	}

	RdTableNode getNode() {
		return node;
	}

	boolean isLabel() {
		return label;
	}

	/**
	 * Empties the cell. With del the node's item row is deleted too; otherwise the cell stays
	 * reserved for the node being moved.
	 */
	RdTableNode removeNode(boolean del) {
		RdTableNode oldNode = node;
		if (oldNode == null) {
			return null;
		}
		if (del) {
			// The row is read while the old node and label flag are still known.
			int row = oldNode.getItemRow(label);
			if (oldNode.getItemModel() != null && row != -1) {
				oldNode.getItemModel().deleteRow(row);
			}
		} else {
			// The cell stays reserved, so the moved node can come back to it.
			reserved = true;
		}
		node = null;
		removeAll();
		revalidate();
		repaint();
		return oldNode;
	}

	/** The row of the shown part of the node in the item model; -1 without node. */
	int getItemRow() {
		return node == null ? -1 : node.getItemRow(label);
	}

	/** The component shown, so that a component spanning several cells counts once. */
	Component getHashKey() {
		// An empty cell is its own key.
		return getComponentCount() > 0 ? getComponent(0) : this;
	}

	boolean isMarked() {
		return marked;
	}

	void setMarked(boolean marked) {
		this.marked = marked;
		updateBorder();
	}

	boolean isReserved() {
		return reserved;
	}

	void setReserved(boolean reserved) {
		this.reserved = reserved;
	}

	void setGrid(boolean grid) {
		this.grid = grid;
		updateBorder();
	}

	private void updateBorder() {
		// Marking takes precedence over the grid.
		if (marked) {
			setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
		} else if (grid) {
			setBorder(BorderFactory.createDashedBorder(Color.LIGHT_GRAY));
		} else {
			// The empty border is 2 wide like the blue line, so marking doesn't shift the content.
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
		repaint();
	}

	@Override
	public String toString() {
		return "RdItemPanel " + nr + (node != null ? " " + node.getName() : "");
	}
}
