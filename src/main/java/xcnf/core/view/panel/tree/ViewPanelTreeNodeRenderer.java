package xcnf.core.view.panel.tree;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of a {@link ViewPanelTree}: the text is the node's label, which the tree gives
 * through {@link ViewPanelTree#convertValueToText}.
 */
final class ViewPanelTreeNodeRenderer extends DefaultTreeCellRenderer {

	/**
	 * No overrides: the default renderer already asks the tree for the text.
	 */
	private static final long serialVersionUID = 1L;

}
