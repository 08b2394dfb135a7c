package xcnf.core.view.panel.tree;

import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

public final class ViewPanelTree extends JTree {

	private static final long serialVersionUID = 1L;

	public enum BracketStyle {

		ROUND_BRACKETS("(", ")"),

		SQUARE_BRACKETS("[", "]"),

		CURLY_BRACKETS("{", "}");

		private final String openingBracket;

		private final String closingBracket;

		private BracketStyle(final String openingBracket, final String closingBracket) {
			this.openingBracket = openingBracket;
			this.closingBracket = closingBracket;
		}

		public String getOpeningBracket() {
			return openingBracket;
		}

		public String getClosingBracket() {
			return closingBracket;
		}

	}

	/** The viewpanel. */
	private final ViewPanel myViewPanel;

	private final TreeConfig treeConfig;

	/** The root ViewPanelTreeNode. */
	private final ViewPanelTreeNode myRoot;

	/**
	 * Instantiates a new ViewPanelTree.
	 * 
	 * @param viewPanel the viewpanel.
	 * @param root      the root ViewPanelTreeNode
	 */
	private ViewPanelTree(final ViewPanel viewPanel, final TreeConfig treeConfig, final ViewPanelTreeNode root) {
		super(root);
		this.myViewPanel = viewPanel;
		this.treeConfig = treeConfig;
		this.myRoot = root;
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new ViewPanelTreeNodeRenderer());
		setExpandsSelectedPaths(true);
		setScrollsOnExpand(true);
	}

	static ViewPanelTree create(final ViewPanel viewPanel, final TreeConfig treeConfig, final Set<String> nodekeys) {
		final ViewPanelTreeNode root = new ViewPanelTreeNode();
		ViewPanelTree viewPanelTree = new ViewPanelTree(viewPanel, treeConfig, root);
		viewPanelTree.build(nodekeys);
		return viewPanelTree;
	}

	/**
	 * Builds the tree. Insert every existing row, and create new nodes in the model
	 * if necessary. Connect the nodes with ViewPanelTreeNode.linkToModel().
	 * 
	 * @param nodekeys A set with all string keys of previously expanded nodes.
	 */
	private void build(final Set<String> nodekeys) {
		final ViewModel viewModel = myViewPanel.getViewModel();
		final int rows = viewModel.getRowCount();

		// insert every existing row, and create rows if necessary.
		for (int row = 0; row < rows; row++) {
			ViewPanelTreeNode treeNode = getTreeNodeAt(row);
			if (treeNode == null) {
				treeNode = new ViewPanelTreeNode();
				// The node is stored before linking because linkToModel may recurse into parent
				// rows and must find this row's node already present rather than creating a second
				// one.
				ViewModels.silentSetValue(viewModel, treeNode, row, treeConfig.nodeColumnName());
				treeNode.linkToModel(myRoot, viewModel, row, treeConfig.linkColumns(), treeConfig.nodeColumnName());
			}
		}

		TreePath treePath = new TreePath(myRoot.getPath());
		expandPath(treePath);

		// A second pass is needed because expanding is only meaningful once every node has been
		// attached to its parent in the first pass.
		for (int row = 0; row < rows; row++) {
			ViewPanelTreeNode treeNode = getTreeNodeAt(row);
			if (treeNode != null) {
				treePath = treeNode.getTreePath();
				// With no saved keys every node is expanded; with saved keys a node found in the
				// set is collapsed and every other node is expanded together with its ancestors.
				if (nodekeys != null) {
					final String key = treeNode.getStringKey();
					if (nodekeys.contains(key)) {
						collapsePath(treePath);
					} else {
						expandNode(treePath, nodekeys);
					}
				} else {
					expandPath(treePath);
				}
			}
		}
	}

	/**
	 * Gets the TreeNode at the provided row.
	 * 
	 * @param rowIndex The row.
	 * @return The ViewPanelTreeNode.
	 */
	final ViewPanelTreeNode getTreeNodeAt(final int rowIndex) {
		return ViewModels.getValueAt(myViewPanel.getViewModel(), rowIndex, treeConfig.nodeColumnName(),
				ViewPanelTreeNode.class);
	}

	void expandNode(final TreePath treePath, final Set<String> nodekeys) {
		expandPath(treePath);
		final int count = treePath.getPathCount();
		// Walks the ancestors from the direct parent up to index 1, skipping index 0 (the hidden
		// root) and the node itself, so each ancestor gets its saved collapsed or expanded state.
		for (int i = count - 2; i >= 1; i--) {
			final ViewPanelTreeNode node = ((ViewPanelTreeNode) treePath.getPathComponent(i));
			final String key = node.getStringKey();
			final TreePath nodeTreePath = node.getTreePath();
			if (nodekeys.contains(key)) {
				collapsePath(nodeTreePath);
			} else {
				expandPath(nodeTreePath);
			}
		}
	}

	/**
	 * Adds the node.
	 * 
	 * @param parentRow the row of the parent
	 * @param newRow    the row of the new node
	 */
	void addNode(final int parentRow, final int newRow) {
		final ViewModel viewModel = myViewPanel.getViewModel();

		// Copy all attributes of the link columns to the child
		for (final TreeViewPanel.LinkColumn element : treeConfig.linkColumns) {
			final Object value = ViewModels.getValueAt(viewModel, parentRow, element.getParentLinkColumnName());
			ViewModels.setValueAt(viewModel, value, newRow, element.getChildLinkColumnName());
		}
		final ViewPanelTreeNode treeNode = new ViewPanelTreeNode();
		ViewModels.silentSetValue(viewModel, treeNode, newRow, treeConfig.nodeColumnName());
		treeNode.linkToModel(myRoot, viewModel, newRow, treeConfig.linkColumns(), treeConfig.nodeColumnName());
	}

	/**
	 * Get the label of the node from the provided row.
	 * 
	 * @return The label.
	 */
	@Override
	public String convertValueToText(final Object value, final boolean selected, final boolean expanded,
			final boolean leaf, final int row, final boolean hasFocus) {
		if (value instanceof ViewPanelTreeNode treeNode) {
			final int treeNodeRow = treeNode.getRow();
			// A row of -1 means the node's key no longer matches any model row, so the default
			// text is used.
			if (treeNodeRow != -1) {
				return getLabel(treeNodeRow);
			}
		}
		return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
	}

	private String getLabel(final int row) {
		final ViewModel viewModel = myViewPanel.getViewModel();
		final String name = treeConfig.nameColumnNames().stream().map(nameColumnName -> {
			final Object value = ViewModels.getValueAt(viewModel, row, nameColumnName);
			AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(viewModel, nameColumnName);
			return columnDesc.getRenderedValue(viewModel, row, value);
		}).collect(Collectors.joining(treeConfig.nameSeparator()));
		// The empty value is "", so a row without info columns gets no brackets or leading spaces,
		// for example "Name" instead of "Name   ()".
		final StringJoiner info = treeConfig.infoColumnNames().stream().map(infoColumnName -> {
			final Object value = ViewModels.getValueAt(viewModel, row, infoColumnName);
			AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(viewModel, infoColumnName);
			return columnDesc.getRenderedValue(viewModel, row, value);
		}).collect(() -> new StringJoiner(treeConfig.infoSeperator(),
				"   " + treeConfig.infoBrace().getOpeningBracket(), treeConfig.infoBrace().getClosingBracket())
						.setEmptyValue(""),
				StringJoiner::add, StringJoiner::merge);
		return name + info;
	}

	/**
	 * Expand all nodes in the tree down to a the given level.
	 * 
	 * @param tree        the tree
	 * @param downToLevel levels
	 */
	public static void expandAll(final JTree tree, final int downToLevel) {
		final TreeNode root = (TreeNode) tree.getModel().getRoot();
		expandAll(tree, new TreePath(root), downToLevel);
	}

	/**
	 * Expand all nodes in the tree down to a the given level.
	 * 
	 * @param tree        the tree
	 * @param parent      the parent
	 * @param downToLevel levels
	 */
	private static void expandAll(final JTree tree, final TreePath parent, final int downToLevel) {
		int pathCount = parent.getPathCount();
		// Once the path is deeper than downToLevel, it and everything below it are collapsed,
		// including currently collapsed paths; a level of 0 or less expands all levels.
		if (downToLevel > 0 && downToLevel < pathCount) {
			collapseAll(tree, parent, downToLevel, true);
			return;
		}

		final TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (final Enumeration<? extends TreeNode> children = node.children(); children.hasMoreElements();) {
				final TreeNode treeNode = children.nextElement();
				final TreePath path = parent.pathByAddingChild(treeNode);
				expandAll(tree, path, downToLevel);
			}
		}
		// The parent is expanded after its children are visited, so deeper paths are expanded
		// first.
		tree.expandPath(parent);
	}

	/**
	 * Collapsing all nodes up to a given level.
	 * 
	 * @param tree      the tree which should be collapsed
	 * @param upToLevel a level up to which the tree-nodes should be collapsed
	 */
	static void collapseAll(final JTree tree, final int upToLevel) {
		final TreeNode root = (TreeNode) tree.getModel().getRoot();
		collapseAll(tree, new TreePath(root), upToLevel, false);
	}

	/**
	 * Collapsing all nodes up to a given level.
	 * 
	 * @param tree           the tree which should be collapsed
	 * @param parent         the parent
	 * @param upToLevel      a level up to which the tree-nodes should be collapsed
	 * @param ignoreExpanded whether collapsed paths are descended into as well
	 */
	private static void collapseAll(final JTree tree, final TreePath parent, final int upToLevel,
			final boolean ignoreExpanded) {
		// Unless ignoreExpanded is set, collapsed subtrees are skipped because nothing below them
		// is shown.
		if (!ignoreExpanded && !tree.isExpanded(parent)) {
			return;
		}

		final TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (final Enumeration<? extends TreeNode> children = node.children(); children.hasMoreElements();) {
				final TreeNode treeNode = children.nextElement();
				final TreePath path = parent.pathByAddingChild(treeNode);
				collapseAll(tree, path, upToLevel, ignoreExpanded);
			}
		}

		// ROOT visible == false and getParent == null
		if (!tree.isRootVisible() && node.getParent() == null) {
			return;
		}

		final int pathCount = parent.getPathCount();
		// Paths with at most upToLevel components stay open; for example, with upToLevel 2 only
		// nodes at depth 2 and deeper under a hidden root get collapsed.
		if (pathCount <= upToLevel) {
			return;
		}
		tree.collapsePath(parent);
	}

	record TreeConfig(List<TreeViewPanel.LinkColumn> linkColumns, String nodeColumnName, List<String> nameColumnNames,
			String nameSeparator, List<String> infoColumnNames, BracketStyle infoBrace, String infoSeperator) {

		public TreeConfig {
			linkColumns = List.copyOf(linkColumns);
			nameColumnNames = List.copyOf(nameColumnNames);
			// A separator of null becomes a single space; any other separator gets a trailing
			// space, so "," joins as "a, b".
			nameSeparator = nameSeparator == null ? " " : nameSeparator + " ";
			infoColumnNames = List.copyOf(infoColumnNames);
			// A single-space separator is left as it is; any other separator gets a space
			// appended, and null becomes "null ".
			infoSeperator = infoSeperator + (" ".equals(infoSeperator) ? "" : " ");
		}

	}

}
