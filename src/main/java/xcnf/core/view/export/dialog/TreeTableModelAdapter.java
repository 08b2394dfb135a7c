/*
 * Builds a tree over the rows of a ViewModel and exposes it to a SwingX tree table. At
 * construction, the hierarchy provider gives each row a node id and a parent group. Missing group
 * nodes are created on demand, recursively up to the root, and cached by id. Column 0 shows node
 * text, greyed out for rows the current text selector rejects. The other columns are resolved by
 * name to model columns, and reads and writes go through to the model. The tree is fixed after
 * construction, so listener registration is ignored and no change events are fired.
 */
package xcnf.core.view.export.dialog;

import com.google.common.base.Splitter;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.TreeTableModel;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.TextSelector;

final class TreeTableModelAdapter implements TreeTableModel {

	/**
	 * Wraps the text of rows the selector rejects in light grey HTML; %s receives the node's sort
	 * string.
	 */
	private static final String NOT_SELECTED_FORMAT = "<html><font color=#dddddd>%s</html>";
	private final ViewModel model;
	/**
	 * Tree-table column i reads model column columnMapping[i]; slot 0 holds groupColumn and slot
	 * i+1 the model index of additionalColumnNames[i].
	 */
	private final int[] columnMapping;
	private final int groupColumn;
	private final String[] additionalColumnNames;
	/**
	 * Each group is created once, however many rows point to it; null ids never reach this map
	 * because they resolve to the root.
	 */
	private final Map<Object, Node> groups = new ConcurrentHashMap<>();
	private Predicate<Node> selectorPredicate;
	private final Node rootNode = new Node("XXXXXX", -1, "");
	private boolean isEditable = true;

	TreeTableModelAdapter(ViewModel model, HierarchyProvider hierarchy, String nameColumn, String ... columns) {
		this.model = model;
		this.groupColumn = -1;
		columnMapping = new int[columns.length + 1];
		additionalColumnNames = columns.clone();
		setSelector(null);
		initializeColumnMapping();
		int nameColumnIdx = model.findColumn(nameColumn);
		initializeNodes(hierarchy, nameColumnIdx);
	}

	/**
	 * A null or disabled selector accepts every node, and group nodes (row index below 0) always
	 * pass, so only row nodes can be greyed out.
	 */
	void setSelector(TextSelector selector) {
		selectorPredicate = input -> {
			if (selector == null || !selector.isEnabled()) {
				return true;
			}
			boolean isGroupNode = input.rowIdx < 0;
			return isGroupNode || selector.match(input.getSortString());
		};
	}

	private void initializeNodes(HierarchyProvider hierarchy, int nameColumn) {
		hierarchy.initWithModel(model);
		for (int row = 0; row < model.getRowCount(); row++) {
			// Rows whose value in column 14 is true are left out of the tree; the cast and
			// unboxing need a non-null Boolean there.
			Boolean dependentColumn = (Boolean) model.getValueAt(row,14);
			if (dependentColumn){ continue; }
			Object nodeId = hierarchy.getNodeId(row);
			String nodeDisplayString = model.getValueAt(row, nameColumn).toString();
			// Only the first non-empty line is shown, e.g. "\nAlpha\nBeta" gives "Alpha"; a value
			// with no non-empty line leaves the iterator empty, and next() throws
			// NoSuchElementException.
			String firstNodeDisplayElement = Splitter.on('\n').omitEmptyStrings().split(nodeDisplayString).iterator().next();
			Node rowNode = new Node(nodeId, row, firstNodeDisplayElement);
			Object groupId = hierarchy.getParentNodeId(row);
			Node groupNode = getOrCreateGroupNode(hierarchy, groupId);
			groupNode.addChild(rowNode);
		}
	}

	/**
	 * Null means the root. A new group is linked under its own parent, found by the same
	 * recursion, before it is cached. For A with parent B and B with parent null, B is created
	 * under root, then A under B.
	 */
	private Node getOrCreateGroupNode(HierarchyProvider hierarchy, Object groupId) {
		if (groupId == null) {
			return rootNode;
		}
		Node groupNode = groups.get(groupId);
		if (groupNode == null) {
			String displayString = hierarchy.getNodeDisplayName(groupId);
			groupNode = new Node(groupId, -1, displayString);
			Object parentNodeId = hierarchy.getParentNodeId(groupId);
			Node parentNode = getOrCreateGroupNode(hierarchy, parentNodeId);
			parentNode.addChild(groupNode);
			groups.put(groupId, groupNode);
		}
		return groupNode;
	}

	private void initializeColumnMapping() {
		columnMapping[0] = groupColumn;
		int columnIndex = 1;
		for (String col : additionalColumnNames) {
			columnMapping[columnIndex++] = model.findColumn(col);
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(columnMapping[column]);
	}

	public int getColumnCount() {
		return columnMapping.length;
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "" : model.getColumnName(columnMapping[column]);
	}

	public int getHierarchicalColumn() {
		return 0;
	}

	@Override
	public Object getValueAt(Object node, int column) {
		Node aNode = (Node) node;

		// Group nodes show only their name in column 0 and are blank elsewhere.
		if (aNode.rowIdx < 0) {
			return column == 0 ? aNode.sortString : null;
		}

		if (column == 0) {
			return selectorPredicate.test(aNode) ? aNode.sortString
					: String.format(NOT_SELECTED_FORMAT, aNode.sortString);
		}

		return model.getValueAt(aNode.rowIdx, columnMapping[column]);
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		// A false editable flag overrides the model; otherwise only row nodes outside column 0
		// whose model cell is editable accept edits.
		if (!isEditable) {
			return false;
		}
		int rowIndex = ((Node) node).rowIdx;
		return (rowIndex >= 0 && column != 0 && model.isCellEditable(rowIndex, columnMapping[column]));
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
		// Writes to a group node or to the hierarchical column are rejected with
		// IllegalArgumentException.
		if (((Node) node).rowIdx >= 0 && column > 0) {
			model.setValueAt(value, ((Node) node).rowIdx, columnMapping[column]);
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public Node getRoot() {
		return rootNode;
	}

	@Override
	public Node getChild(Object parent, int index) {
		return ((Node) parent).getChild(index);
	}

	public int getChildCount(Object parent) {
		return ((Node) parent).getChildCount();
	}

	public boolean isLeaf(Object node) {
		return ((Node) node).getChildCount() == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Children are kept sorted, so the count of siblings sorting before the child is its
		// index: with Alpha, Beta and Gamma, the head set for Gamma holds two, giving index 2.
		return ((Node) parent).children.headSet((Node) child).size();
	}

	@Override
	public void addTreeModelListener(TreeModelListener listener) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener listener) {
	}

	public void setEditable(boolean editable) {
		isEditable = editable;
	}

	/**
	 * A group node (row -1) or a row node (row ≥ 0). Children sit in a TreeSet ordered by sort
	 * string in String natural order with null first, so a child whose text equals a sibling's is
	 * not added.
	 */
	private static final class Node implements Comparable<Node> {

		public static final String ROOT_NODE_ID = "XXXXXX";
		private final Object nodeId;
		private final SortedSet<Node> children = new TreeSet<>();
		private final int rowIdx;
		private final String sortString;
		/**
		 * Set on every addChild so that getChild rebuilds its array snapshot of the sorted set.
		 */
		private boolean dirty = true;
		private Node[] childArray;

		Node(Object nodeId, int rowIdx, String sortString) {
			this.nodeId = nodeId;
			this.rowIdx = rowIdx;
			this.sortString = sortString;
		}

		/**
		 * A TreeSet has no index access, so a copied array is used and rebuilt only after
		 * additions; an index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		 */
		Node getChild(int index) {
			if (dirty || childArray == null) {
				childArray = new Node[children.size()];
				children.toArray(childArray);
				dirty = false;
			}

			return childArray[index];
		}

		void addChild(Node node) {
			children.add(node);
			dirty = true;
		}

		/**
		 * Equality and hash go by nodeId, while order among siblings goes by sort string.
		 */
		public int hashCode() {
			return nodeId == null ? 0 : nodeId.hashCode();
		}

		public boolean equals(Object obj) {
			return obj instanceof Node ? nodeId.equals(((Node) obj).nodeId) : super.equals(obj);
		}

		@Override
		public int compareTo(Node node) {
			if (this == node) {
				return 0;
			}

			if (node == null) {
				return -1;
			}

			return Comparator.<String>nullsFirst(Comparator.naturalOrder()).compare(getSortString(),
					node.getSortString());
		}

		public String getSortString() {
			return sortString;
		}

		public int getChildCount() {
			return children.size();
		}
	}
}
