/*
 * Stacks the visible components of the container in one column, skipping hidden ones, with vgap
 * between them and an hgap/vgap margin inside the insets. It keeps no component list, so adding
 * and removing need no bookkeeping; each call reads the container's children under the tree lock.
 * Alignment shifts the whole stack within the free height. With vfill the stack instead starts at
 * the top, and the last visible component is stretched down to the bottom margin.
 */
package xcnf.core.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/**
 * Lays out the visible components of a container top down in one column, like a
 * {@link java.awt.FlowLayout} turned by 90 degrees. With <code>hfill</code> every component gets
 * the full width, with <code>vfill</code> the last component takes the remaining height.
 */
public class VerticalFlowLayout implements LayoutManager, Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	/**
	 * TOP, MIDDLE or BOTTOM; any other value lays out like TOP.
	 */
	private final int align;
	private final int hgap;
	private final int vgap;
	private final boolean hfill;
	private final boolean vfill;

	/** Top aligned, gaps of 5 pixels, components filling the width. */
	public VerticalFlowLayout() {
		this(TOP);
	}

	public VerticalFlowLayout(int align) {
		this(align, 5, 5, true, false);
	}

	public VerticalFlowLayout(int align, int hgap, int vgap, boolean hfill, boolean vfill) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
		this.hfill = hfill;
		this.vfill = vfill;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			int visible = 0;
			for (Component c : target.getComponents()) {
				if (c.isVisible()) {
					Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
					dim.width = Math.max(dim.width, d.width);
					dim.height += d.height;
					visible++;
				}
			}
			// Example: visible heights 20 and 30 with vgap 5 and no insets give 20 + 30 + 5
			// between them + 10 margin = 65.
			if (visible > 1) {
				dim.height += (visible - 1) * vgap;
			}
			Insets insets = target.getInsets();
			dim.width += insets.left + insets.right + 2 * hgap;
			dim.height += insets.top + insets.bottom + 2 * vgap;
			return dim;
		}
	}

	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			// Inner area left after the insets and the margins on both sides.
			int maxWidth = target.getWidth() - (insets.left + insets.right + 2 * hgap);
			int maxHeight = target.getHeight() - (insets.top + insets.bottom + 2 * vgap);
			Component[] components = target.getComponents();
			int height = 0;
			Component last = null;
			for (Component c : components) {
				if (c.isVisible()) {
					height += (last == null ? 0 : vgap) + c.getPreferredSize().height;
					last = c;
				}
			}
			int y = insets.top + vgap;
			if (!vfill || last == null) {
				y += switch (align) {
					// Clamped at 0, so a stack taller than the area starts at the top instead of
					// above it.
					case MIDDLE -> Math.max(0, (maxHeight - height) / 2);
					case BOTTOM -> Math.max(0, maxHeight - height);
					default -> 0;
				};
			}
			for (Component c : components) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				int width = hfill ? maxWidth : Math.min(d.width, maxWidth);
				int h = d.height;
				if (vfill && c == last) {
					// The bottom margin lies at insets.top + vgap + maxHeight: with height 200,
					// vgap 5 and no insets, heights 20 and 30 put the last component at y 30, so h
					// = max(30, 165) = 165 and it ends at 195.
					h = Math.max(h, insets.top + vgap + maxHeight - y);
				}
				c.setBounds(insets.left + hgap, y, width, h);
				y += h + vgap;
			}
		}
	}
}
