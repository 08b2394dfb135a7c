/*
 * Pairs labels and fields by the order they were added: the i-th label and the i-th field share
 * row i, whose height is the taller of their two preferred heights. The label column is as wide as
 * the widest preferred label, and fields start after a 5-pixel gap and stretch to the right inset.
 * Sizes are computed anew from the components on every call, so there is no cache to invalidate,
 * and both sizing and layout hold the AWT tree lock.
 */
package xcnf.core.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out pairs of a label and a field in rows: the labels (added with the constraint
 * {@value #LABEL}) form the left column, the fields ({@value #FIELD}) the right column, which takes
 * the remaining width.
 */
public class LabeledPairLayout implements LayoutManager2, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String LABEL = "label";
	public static final String FIELD = "field";

	/**
	 * Kept in insertion order; with unequal counts the extra rows hold only a label or only a
	 * field.
	 */
	private final List<Component> labels = new ArrayList<>();
	private final List<Component> fields = new ArrayList<>();
	private final int hgap = 5;
	private final int vgap = 5;

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (LABEL.equals(constraints)) {
			labels.add(comp);
		} else if (FIELD.equals(constraints)) {
			fields.add(comp);
		} else {
			throw new IllegalArgumentException("constraint must be \"label\" or \"field\": " + constraints);
		}
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// The name is taken as the constraint, so add("label", c) works and any other name throws.
		addLayoutComponent(comp, name);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		// Removes from both lists, as the component's role is not remembered.
		labels.remove(comp);
		fields.remove(comp);
	}

	private int labelWidth() {
		return labels.stream().mapToInt(c -> c.getPreferredSize().width).max().orElse(0);
	}

	private int rowHeight(int row) {
		int height = 0;
		if (row < labels.size()) {
			height = labels.get(row).getPreferredSize().height;
		}
		if (row < fields.size()) {
			height = Math.max(height, fields.get(row).getPreferredSize().height);
		}
		return height;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int rows = Math.max(labels.size(), fields.size());
			int height = 0;
			for (int row = 0; row < rows; row++) {
				// Gaps fall only between rows, so heights 20 and 25 give 20 + 5 + 25 = 50.
				height += rowHeight(row) + (row > 0 ? vgap : 0);
			}
			int fieldWidth = fields.stream().mapToInt(c -> c.getPreferredSize().width).max().orElse(0);
			Insets insets = parent.getInsets();
			return new Dimension(insets.left + labelWidth() + hgap + fieldWidth + insets.right,
					insets.top + height + insets.bottom);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int labelWidth = labelWidth();
			int fieldX = insets.left + labelWidth + hgap;
			// Example with no insets: labels 40 and 60 wide and a parent 300 wide give fieldX 65
			// and fieldWidth 235; the width never goes below 0.
			int fieldWidth = Math.max(0, parent.getWidth() - insets.right - fieldX);
			int y = insets.top;
			int rows = Math.max(labels.size(), fields.size());
			for (int row = 0; row < rows; row++) {
				int height = rowHeight(row);
				if (row < labels.size()) {
					labels.get(row).setBounds(insets.left, y, labelWidth, height);
				}
				if (row < fields.size()) {
					fields.get(row).setBounds(fieldX, y, fieldWidth, height);
				}
				y += height + vgap;
			}
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
