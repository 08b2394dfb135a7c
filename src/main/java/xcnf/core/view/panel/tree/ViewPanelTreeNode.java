package xcnf.core.view.panel.tree;

import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

public final class ViewPanelTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/** The model. */
	private ViewModel myModel;

	/** The row. */
	private int myRow;

	List<TreeViewPanel.LinkColumn> linkColumns;

	/** The values of the key columns. */
	private Object[] myKey;


	/** The TreePath. */
	private TreePath myTreePath;

	/**
	 * Sets the myRow attribute. If the link should be created, retrieve the parent
	 * row and link it to the parent.
	 * 
	 * @param root        The root ViewPanelTreeNode.
	 * @param model       The viewmodel.
	 * @param row         The myRow.
	 * @param linkColumns The List of LinkColumns.
	 */
	void linkToModel(final ViewPanelTreeNode root, final ViewModel model, final int row,
			final List<TreeViewPanel.LinkColumn> linkColumns, final String nodeColumnName) {
		this.myModel = model;
		this.myRow = row;
		// The link columns are copied so that later changes to the caller's list do not change how
		// this node finds its parent.
		this.linkColumns = List.copyOf(linkColumns);

		// The key values are captured now so that getRow can locate this node again after rows
		// move.
		myKey = retrieveKey();
		final int parentRow = findParentRow();
		if (parentRow != -1) {
			// Missing parent nodes are created recursively, so a child row can be linked before
			// its parent row has been processed.
			ViewPanelTreeNode treeNode = (ViewPanelTreeNode) ViewModels.getValueAt(myModel, parentRow, nodeColumnName);
			if (treeNode == null) {
				treeNode = new ViewPanelTreeNode();
				ViewModels.silentSetValue(myModel, treeNode, parentRow, nodeColumnName);
				treeNode.linkToModel(root, model, parentRow, linkColumns, nodeColumnName);
			}
			((DefaultMutableTreeNode) treeNode).add(this);
		} else {
			root.add(this);
		}
	}

	private void findRow() {
		if (myModel == null || ViewModels.isEmpty(myModel)) {
			myRow = -1;
			return;
		}
		final int[] keyIndex = myModel.getKeyIndizes();
		// Look for myself, if i am the same key it's me
		if (keyEquals(keyIndex, myRow)) {
			return;
		}

		// Look for the new key and update it
		final int rows = myModel.getRowCount();
		for (int i = 0; i < rows; i++) {
			if (keyEquals(keyIndex, i)) {
				myRow = i;
				return;
			}
		}

		// When no row holds this key any more, the node is marked as detached with -1.
		myRow = -1;
	}

	private boolean keyEquals(final int[] keyIndex, final int row) {
		// A row that no longer maps to a value is treated as a mismatch, whatever it holds.
		if (row == -1 || !ViewModels.isMappedToValue(myModel, row)) {
			return false;
		}
		for (int k = 0; k < myKey.length; k++) {
			final Object value = myModel.getValueAt(row, keyIndex[k]);
			if (!Objects.equals(value, myKey[k])) {
				return false;
			}
		}
		return true;
	}

	private Object[] retrieveKey() {
		return IntStream.of(myModel.getKeyIndizes())
				.mapToObj(keyIndex -> myModel.getValueAt(myRow, keyIndex))
				.toArray(Object[]::new);
	}

	/**
	 * Returns null for a detached node; build and expandNode pass this to Set.contains.
	 */
	String getStringKey() {
		final int row = getRow();
		if (row == -1) {
			return null;
		}
		return getStringKey(row);
	}

	private String getStringKey(final int row) {
		final StringBuilder res = new StringBuilder();
		final int[] keyIndex = myModel.getKeyIndizes();
		// The rendered key values are joined with no separator, so different keys can produce the
		// same string.
		for (final int element : keyIndex) {
			final AbstractColumnDesc columnDesc = myModel.getColumnDesc(element);
			final Object value = myModel.getValueAt(row, element);
			res.append(columnDesc.getRenderedValue(myModel, row, value));
		}
		return res.toString();
	}

	int findParentRow() {
		final int rows = myModel.getRowCount();
		for (int i = 0; i < rows; i++) {
			// Returns the first row whose parent link values match; if every link value is null, a
			// row can match itself or an unrelated row.
			if (linkKeyEquals(myRow, i)) {
				return i;
			}
		}
		return -1;
	}

	private boolean linkKeyEquals(final int row, final int parentRow) {
		for (final TreeViewPanel.LinkColumn element : linkColumns) {
			final Object value = ViewModels.getValueAt(myModel, row, element.getChildLinkColumnName());
			final Object parentValue = ViewModels.getValueAt(myModel, parentRow, element.getParentLinkColumnName());
			if (!Objects.equals(value, parentValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the myRow of the ViewModel, this is connected with. If the Keystring
	 * still exists, it will be updated and returned.
	 * 
	 * @return the myRow of the corresponding model or -1.
	 */
	public final int getRow() {
		// Each call rescans the model by key, so the returned row is always current but can cost a
		// full pass over the rows.
		findRow();
		return myRow;
	}

	/**
	 * Gets the myTreePath.
	 * 
	 * @return The Treepath.
	 */
	TreePath getTreePath() {
		// The path is cached on first use, so it becomes outdated if the node is moved later.
		if (myTreePath == null) {
			final TreeNode[] pathFromRoot = getPath();
			myTreePath = new TreePath(pathFromRoot);
		}
		return myTreePath;
	}

}
