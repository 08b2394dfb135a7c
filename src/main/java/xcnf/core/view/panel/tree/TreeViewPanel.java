/*
 * Shows the rows of the view model as a tree (ViewPanelTree) built from the configured link
 * columns, either alone or in a tabbed pane with the tree at tab 0 and the inherited table at tab
 * 1. Selection is mirrored both ways: table selection changes run adjustTree, and tree selection
 * changes run adjustTable. Both defer their work with invokeLater and are guarded by
 * treeLock/tableLock, so one sync does not start the other. Insert, delete, up/down moves and
 * relevant model updates replace the whole tree through rebuildTree, which moves the listeners to
 * the new instance. The mustRebuild flag, together with the TreeFilterModel flag, controls when a
 * rebuild is deferred or skipped.
 */
package xcnf.core.view.panel.tree;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorEnum;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorInt;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

import xcnf.core.context.ViewContext;
import xcnf.core.swing.JTables;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelEvent;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.TreeFilterModel;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * JPanel, welches zusätzlich noch einen Baum (JTree) darstellt
 */
public class TreeViewPanel extends SimpleViewPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Tab titles; every insertTab call places the tree at index 0 and the table at index 1, and
     * rebuildScrollPane relies on that order.
     */
    private static final String TREE_TAB_NAME = "Baum";
    private static final String TABLE_TAB_NAME = "Tabelle";

    /**
     * Applied as both minimum and preferred size in setInitialSize, so the layout alone decides
     * the real size.
     */
    private static final Dimension DEFAULT_SCROLLPANE_DIMENSION = new Dimension(10, 10);

    /**
     * Rows count as siblings only when they hold equal values in the child column of every entry
     * here, as checked in getPrevRow and getSuccRow; the list is also handed to every created
     * tree.
     */
    @ConfigurableField(editor = EditorList.class)
    @EditorList.EdOptsList(editor = EditorClass.class)
    @EditorClass.EdOptsClass(clazz = LinkColumn.class)
    private List<LinkColumn> linkColumns;

    /**
     * Model column in which each row keeps its ViewPanelTreeNode; adjustTree and getParentRow read
     * it, and rebuildTree(true) sets it to null on every row first.
     */
    @ConfigurableField(editor = EditorString.class)
    @EditorString.EdOptsString
    private String nodeColumnName;

    @ConfigurableField(editor = EditorList.class)
    @EditorList.EdOptsList(editor = EditorString.class)
    @EditorString.EdOptsString
    private List<String> nameColumnNames;

    @ConfigurableField(editor = EditorString.class, optional = true)
    @EditorString.EdOptsString
    private String nameSeparator;

    /**
     * Besides going into the tree config, an UPDATE event on any of these columns makes
     * tableChanged request a tree rebuild.
     */
    @ConfigurableField(editor = EditorList.class)
    @EditorList.EdOptsList(editor = EditorString.class)
    @EditorString.EdOptsString
    private List<String> infoColumnNames;

    @ConfigurableField(editor = EditorEnum.class)
    @EditorEnum.EdOptsEnum(sourceType = ViewPanelTree.BracketStyle.class, dflt = "SQUARE_BRACKETS")
    private ViewPanelTree.BracketStyle infoBrackets;

    @ConfigurableField(editor = EditorString.class)
    @EditorString.EdOptsString(dflt = ",")
    private String infoSeparator;

    /**
     * With the default -1 and initClosed false, adjustInitialTreeExpansion neither expands nor
     * collapses anything.
     */
    @ConfigurableField(editor = EditorInt.class)
    @EditorInt.EdOptsInt(dflt = -1)
    private int initLevels;

    /**
     * Takes precedence over initLevels in adjustInitialTreeExpansion.
     */
    @ConfigurableField(editor = EditorBoolean.class, optional = true)
    @EditorBoolean.EdOptsBool
    private boolean initClosed;

    /**
     * When set, only the tree tab is inserted, so the tabbed pane has a single tab.
     */
    @ConfigurableField(editor = EditorBoolean.class, optional = true)
    @EditorBoolean.EdOptsBool
    private boolean hideTableTab;

    /**
     * Keys of nodes the user collapsed, maintained by ExpandListener and passed to every tree this
     * panel creates, so the set outlives each rebuild.
     */
    private final Set<String> nodekeys = new HashSet<>();
    /**
     * Held in fields so rebuildTree can detach exactly these instances from the old tree before
     * creating the next one.
     */
    private final TreeSelectionListener treeSelectionListener = event -> adjustTable();
    private final TreeWillExpandListener treeWillExpandListener = new ExpandListener();

    private ViewPanelTree tree;
    private JTabbedPane tabbedPane;
    /**
     * While true, adjustTree returns at once; it is set during tree-to-table syncs, rebuilds and
     * moves.
     */
    private boolean treeLock;
    /**
     * While true, adjustTable returns at once, so tree selection made by adjustTree does not echo
     * back to the table.
     */
    private boolean tableLock;
    /**
     * True while a reload or rebuild is in progress; tableChanged then skips its own rebuild
     * logic.
     */
    private boolean mustRebuild;
    private MouseListener treeMouseListener;
    private JPopupMenu treeContextMenu;
    private JScrollPane treeScrollPane;
    /**
     * Selection to restore after a delete, captured in beforeDeleteWarningHook and consumed in
     * afterDeleteHook.
     */
    private SimpleViewPanel.SavedSelection prevRowSelection;

    @Override
    protected final void makeScrollPane() {
        // Runs first because the table tab below reuses this.scrollPane.
        super.makeScrollPane();
        tree = ViewPanelTree.create(this,
                new ViewPanelTree.TreeConfig(linkColumns, nodeColumnName, nameColumnNames, nameSeparator,
                        infoColumnNames, infoBrackets, infoSeparator), nodekeys);
        tree.addTreeSelectionListener(treeSelectionListener);
        tree.addTreeWillExpandListener(treeWillExpandListener);
        adjustInitialTreeExpansion();
        this.treeScrollPane = new JScrollPane(this.tree);
        // Without a table view, tabbedPane stays null and addScrollPane adds treeScrollPane
        // directly.
        if (this.getViewDesc().isViewTable()) {
            this.tabbedPane = new JTabbedPane();
            this.tabbedPane.insertTab(TREE_TAB_NAME, null, this.treeScrollPane, null, 0);
            if (!hideTableTab) {
                this.tabbedPane.insertTab(TABLE_TAB_NAME, null, this.scrollPane, null, 1);
            }
            this.tabbedPane.addChangeListener(new TabChangeListener());
        } else {
            this.tabbedPane = null;
        }
    }

    /**
     * Collapse wins when initClosed is set; otherwise any initLevels of 0 or more is expanded
     * through toLevel.
     */
    private void adjustInitialTreeExpansion() {
        if (initClosed) {
            doCollapse(-1);
        } else if (initLevels > -1) {
            doExpand(initLevels);
        }
    }

    /**
     * The base call may replace this.scrollPane, so tab 1 is removed and inserted again with the
     * current pane. The previously selected tab index is then restored.
     */
    @Override
    protected final void rebuildScrollPane(boolean scrollable) {
        super.rebuildScrollPane(scrollable);
        if (!getViewDesc().isViewTable()) {
            return;
        }
        int tab = this.tabbedPane.getSelectedIndex();
        if (this.tabbedPane.getTabCount() > 1) {
            this.tabbedPane.remove(1);
        }
        if (!hideTableTab) {
            this.tabbedPane.insertTab(TABLE_TAB_NAME, null, this.scrollPane, null, 1);
        }
        this.tabbedPane.setSelectedIndex(tab);
    }

    @Override
    protected final void addScrollPane() {
        this.tablePane.add(this.getViewDesc().isViewTable() ? this.tabbedPane : this.treeScrollPane,
                BorderLayout.CENTER);
    }

    /**
     * Clears any rebuild request still pending on a TreeFilterModel during initialisation.
     */
    @Override
    protected final void specialInit() {
        ViewModel model = this.getViewModel();
        if (model instanceof TreeFilterModel) {
            TreeFilterModel treeFilterModel = (TreeFilterModel) model;
            treeFilterModel.setMustRebuild(false);
        }
    }

    @Override
    protected final void finalInit() {
        super.finalInit();
        // The tree entries are inserted after the first separator of the base menu before
        // extendContextMenu adds its own; the mouse listener is only attached once the menu
        // exists.
        this.treeContextMenu = extendContextMenu(addTreeContextMenuItems(buildContextMenu()));
        this.treeContextMenu.pack();
        this.treeMouseListener = new TreeMouseListener();
        this.tree.addMouseListener(this.treeMouseListener);
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        super.valueChanged(event);
        // Only the final selection of a drag reaches the tree, not every intermediate step.
        if (event.getValueIsAdjusting()) {
            return;
        }
        adjustTree();
    }

    /**
     * treeLock is set before deferring, so repeated calls made before the runnable runs collapse
     * into one. Inside, tableLock is set so that addSelectionPath does not trigger adjustTable;
     * releaseLock clears both flags. Each selected model row is mapped to its tree path through
     * the node stored in nodeColumnName.
     */
    private void adjustTree() {
        if (this.treeLock) {
            return;
        }
        this.treeLock = true;
        SwingUtilities.invokeLater(() -> {
            this.tableLock = true;
            try {
                this.tree.clearSelection();
                boolean first = false;
                int[] selected = ViewPanels.selectedModelRowsOf(this);
                for (int element : selected) {
                    ViewPanelTreeNode node = ViewModels.getValueAt(this.getViewModel(), element, this.nodeColumnName,
                            ViewPanelTreeNode.class);
                    TreePath treePath = node.getTreePath();
                    this.tree.addSelectionPath(treePath);
                    // first becomes true after the first pass, so scrolling is considered only for
                    // the first selected row.
                    if (!first && !this.tree.isShowing()) {
                        this.tree.scrollPathToVisible(treePath);
                    }
                    first = true;
                }
            } finally {
                releaseLock();
            }
        });
    }

    /**
     * The reverse direction of adjustTree: tableLock blocks re-entry, and treeLock set in the
     * runnable keeps the table selection changes from syncing back. Every path runs through
     * finally, so the early return with no tree selection (getSelectionPaths gives null) leaves
     * the table cleared and still releases both locks.
     */
    private void adjustTable() {
        if (this.tableLock) {
            return;
        }
        this.tableLock = true;
        SwingUtilities.invokeLater(() -> {
            try {
                this.treeLock = true;
                // Optional.orElseThrow throws NoSuchElementException when no JTable is present.
                JTable table = this.getOptionalJTable().orElseThrow();
                table.clearSelection();
                TreePath[] treePath = this.tree.getSelectionPaths();
                if (treePath == null) {
                    return;
                }
                for (int i = 0; i < treePath.length; i++) {
                    ViewPanelTreeNode node = (ViewPanelTreeNode) treePath[i].getLastPathComponent();
                    // node.getRow() is a model row; it is converted to a view row only to scroll
                    // to the first selected node.
                    int row = node.getRow();
                    JTables.addModelRowSelectionOn(table, row);
                    if (i == 0) {
                        table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(row), 0, true));
                    }
                }
            } finally {
                releaseLock();
            }
        });
    }

    @Override
    public final boolean doRefresh(boolean reload) {
        // Both flags stay set until viewModelLoaded clears them, so table events during a reload
        // trigger neither tree rebuilds nor selection syncs.
        this.mustRebuild = true;
        this.treeLock = true;
        return super.doRefresh(reload);
    }

    @Override
    public final void viewModelLoaded(ViewModelEvent event) {
        this.mustRebuild = true;
        this.treeLock = true;
        super.viewModelLoaded(event);
        // Passing false keeps the node column values; afterwards the locks are released and
        // adjustTree copies the current table selection into the new tree.
        rebuildTree(false);
        this.treeLock = false;
        this.mustRebuild = false;
        adjustTree();
    }

    /**
     * With rem true, the node column of every row is set to null silently before rebuilding. The
     * old tree loses its listeners, a new one is created from the same config and nodekeys, and
     * the tabs or the plain pane are rebuilt with the selected tab index kept. The initial
     * expansion rule is applied again at the end.
     */
    protected void rebuildTree(boolean rem) {
        if (rem) {
            ViewModel viewModel = getViewModel();
            int rows = viewModel.getRowCount();
            for (int row = 0; row < rows; row++) {
                ViewModels.silentSetValue(viewModel, null, row, this.nodeColumnName);
            }
        }
        if (this.tree != null) {
            this.tree.removeTreeSelectionListener(this.treeSelectionListener);
            this.tree.removeTreeWillExpandListener(this.treeWillExpandListener);
            this.tree.removeMouseListener(this.treeMouseListener);
        }
        this.tree = ViewPanelTree.create(this,
                new ViewPanelTree.TreeConfig(this.linkColumns, this.nodeColumnName, this.nameColumnNames,
                        this.nameSeparator, this.infoColumnNames, this.infoBrackets, this.infoSeparator), nodekeys);
        this.tree.addTreeSelectionListener(this.treeSelectionListener);
        this.tree.addTreeWillExpandListener(this.treeWillExpandListener);
        this.tree.addMouseListener(this.treeMouseListener);
        this.treeScrollPane = new JScrollPane(this.tree);
        if (this.getViewDesc().isViewTable()) {
            int sel = this.tabbedPane.getSelectedIndex();
            this.tabbedPane.removeAll();
            this.tabbedPane.insertTab(TREE_TAB_NAME, null, this.treeScrollPane, null, 0);
            if (!hideTableTab) {
                this.tabbedPane.insertTab(TABLE_TAB_NAME, null, this.scrollPane, null, 1);
            }
            this.tabbedPane.setSelectedIndex(sel);
        } else {
            // Without a table view, the new scroll pane replaces the old one in tablePane, and
            // validate updates the layout.
            this.tablePane.removeAll();
            this.tablePane.add(this.treeScrollPane, BorderLayout.CENTER);
            this.tablePane.validate();
        }
        adjustInitialTreeExpansion();
    }

    @Override
    public final int doInsert() {
        // Exactly one selected row is required because it becomes the parent; -1 means nothing was
        // inserted.
        if (ViewPanels.getSelectedRowCount(this) != 1) {
            return -1;
        }
        int res = super.doInsert();
        if (res == -1) {
            return -1;
        }
        int parentRow = ViewPanels.selectedModelRowOf(this);
        // res is the model row returned by the base insert; the new node is linked under
        // parentRow, then the whole tree is rebuilt.
        this.tree.addNode(parentRow, res);
        rebuildTree(true);
        return res;
    }

    /**
     * Chooses the row to select after the delete: the previous sibling, or the parent if there is
     * none. For example, deleting row 5, the first child of row 4, gives getPrevRow(5) = -1 and
     * then getParentRow(5) = 4. That row is selected only briefly so saveSelection can record it.
     * The record moves to prevRowSelection and savedSelection is reset, then the row to delete is
     * selected again so the delete acts on it.
     */
    @Override
    protected final SimpleViewPanel.DeleteWarningResult beforeDeleteWarningHook(boolean usrWarning) {
        int rowIndex = ViewPanels.selectedModelRowOf(this);
        int prevRowIndex = rowIndex >= 0 ? getPrevRow(rowIndex) : -1;
        if (rowIndex >= 0 && prevRowIndex == -1) {
            prevRowIndex = getParentRow(rowIndex);
        }
        this.prevRowSelection = SimpleViewPanel.SavedSelection.emptySelection();
        if (prevRowIndex != -1) {
            ViewPanels.selectModelRowOf(this, prevRowIndex);
            saveSelection();
            this.prevRowSelection = this.savedSelection;
            this.savedSelection = SimpleViewPanel.SavedSelection.emptySelection();
            ViewPanels.selectModelRowOf(this, rowIndex);
        }
        return SimpleViewPanel.DeleteWarningResult.forUserWarinigFlag(usrWarning);
    }

    @Override
    protected final void afterDeleteHook(int deletResult) {
        // -1 signals that nothing was deleted, so selection and tree stay as they are.
        if (deletResult == -1) {
            return;
        }
        // A non-null saveStore means a sibling or parent was captured before the delete; otherwise
        // the table selection is simply cleared.
        if (this.prevRowSelection.saveStore() != null) {
            this.savedSelection = this.prevRowSelection;
            restoreSelection();
            this.prevRowSelection = SimpleViewPanel.SavedSelection.emptySelection();
        } else {
            this.getOptionalJTable().ifPresent(JTable::clearSelection);
        }
        rebuildTree(true);
    }


    /**
     * Both locks suppress selection syncing while rows are swapped. If any selected row has no
     * previous sibling, nothing moves and the return skips the rebuild and restore. Rows are moved
     * in selection order, so a selected neighbour above has already moved when the next row moves.
     */
    @Override
    protected final void doUp(ActionEvent event) {
        saveSelection();
        lock();
        try {
            int[] selected = ViewPanels.selectedModelRowsOf(this);
            if (!canUp(selected)) {
                return;
            }
            for (int element : selected) {
                moveUp(element);
            }
        } finally {
            releaseLock();
        }
        rebuildTree(true);
        restoreSelection();
    }

    private void lock() {
        this.treeLock = true;
        this.tableLock = true;
    }

    private void releaseLock() {
        this.tableLock = false;
        this.treeLock = false;
    }

    /**
     * Same as doUp, but the selection is walked from the last entry back, so the row nearest the
     * target moves first.
     */
    @Override
    protected final void doDown(ActionEvent event) {
        saveSelection();
        try {
            lock();
            int[] selected = ViewPanels.selectedModelRowsOf(this);
            if (!canDown(selected)) {
                return;
            }
            for (int i = selected.length - 1; i >= 0; i--) {
                moveDown(selected[i]);
            }
        } finally {
            releaseLock();
        }
        rebuildTree(true);
        restoreSelection();
    }

    /**
     * Swaps the sort-column values and then the rows, so the values stay with their positions.
     * Example: row r holds a and its sibling p holds b; after the two setValueAt calls p holds a
     * and r holds b, and exchangeRows brings the old row r, now holding b, to p. Callers must make
     * sure a previous sibling exists, since prevRow -1 is not checked here.
     */
    private void moveUp(int row) {
        ViewModel model = this.getViewModel();
        int sortIndex = model.getSortIndex();
        int prevRow = getPrevRow(row);
        Object value = model.getValueAt(row, sortIndex);
        Object prevValue = model.getValueAt(prevRow, sortIndex);
        model.setValueAt(value, prevRow, sortIndex);
        model.setValueAt(prevValue, row, sortIndex);
        getViewModel().exchangeRows(row, prevRow);
    }

    private void moveDown(int row) {
        ViewModel model = getViewModel();
        int sortIndex = model.getSortIndex();
        int succRow = getSuccRow(row);
        Object value = model.getValueAt(row, sortIndex);
        Object succV = model.getValueAt(succRow, sortIndex);
        model.setValueAt(value, succRow, sortIndex);
        model.setValueAt(succV, row, sortIndex);
        getViewModel().exchangeRows(row, succRow);
    }

    /**
     * Returns -1 when the row has no stored node, otherwise the row the node reports as its
     * parent.
     */
    private int getParentRow(int row) {
        ViewModel model = this.getViewModel();
        ViewPanelTreeNode node = ViewModels.getValueAt(model, row, this.nodeColumnName, ViewPanelTreeNode.class);
        return node == null ? -1 : node.findParentRow();
    }

    /**
     * Scans upward for the nearest row whose child link values all equal those of row, or returns
     * -1. With an empty linkColumns list every row matches, so the result is simply row - 1, and
     * -1 for row 0.
     */
    private int getPrevRow(int row) {
        ViewModel model = this.getViewModel();
        for (int i = row - 1; i >= 0; i--) {
            boolean found = true;
            for (LinkColumn element : this.linkColumns) {
                Object value = ViewModels.getValueAt(model, row, element.getChildLinkColumnName());
                Object other = ViewModels.getValueAt(model, i, element.getChildLinkColumnName());
                if (!Objects.equals(value, other)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of getPrevRow scanning downward to the last row; -1 when no later sibling exists.
     */
    private int getSuccRow(int row) {
        ViewModel model = this.getViewModel();
        int rows = model.getRowCount();
        for (int i = row + 1; i < rows; i++) {
            boolean found = true;
            for (LinkColumn element : this.linkColumns) {
                Object value = ViewModels.getValueAt(model, row, element.getChildLinkColumnName());
                Object other = ViewModels.getValueAt(model, i, element.getChildLinkColumnName());
                if (!Objects.equals(value, other)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only if every selected row has a sibling in that direction; an empty selection yields
     * true.
     */
    private boolean canUp(int[] selected) {
        return IntStream.of(selected).noneMatch(selectedIndex -> getPrevRow(selectedIndex) == -1);
    }

    private boolean canDown(int[] selected) {
        return IntStream.of(selected).noneMatch(selectedIndex -> getSuccRow(selectedIndex) == -1);
    }

    @Override
    public final void tableChanged(TableModelEvent event) {
        super.tableChanged(event);
        // Skipped while a reload or rebuild runs, so events caused by the rebuild itself do not
        // schedule another one.
        if (this.mustRebuild) {
            return;
        }
        int eventColumn = event.getColumn();
        if (event.getType() == TableModelEvent.UPDATE && ViewModels.isColumnIndexAnyOf(this.getViewModel(),
                eventColumn, this.infoColumnNames.toArray(String[]::new))) {
            // In a table view with a TreeFilterModel, the request is stored on the model;
            // TabChangeListener acts on it when the tree tab is selected.
            if (this.getViewModel() instanceof TreeFilterModel && this.getViewDesc().isViewTable()) {
                TreeFilterModel tfm = (TreeFilterModel) this.getViewModel();
                tfm.setMustRebuild(true);
            } else {
                this.mustRebuild = true;
            }
        }
        // In a table view, tabbedPane is still null before makeScrollPane, so there is no tree to
        // rebuild yet.
        if (this.getViewDesc().isViewTable() && this.tabbedPane == null) {
            return;
        }
        if (!mustRebuild && this.getViewModel() instanceof TreeFilterModel) {
            TreeFilterModel tfm = (TreeFilterModel) this.getViewModel();
            this.mustRebuild = tfm.hasMustRebuild();
        }
        if (!mustRebuild) {
            return;
        }
        // Several events may schedule several runnables; the check inside means only the first one
        // rebuilds, because it clears mustRebuild at the end.
        SwingUtilities.invokeLater(() -> {
            if (!this.mustRebuild) {
                return;
            }
            this.treeLock = true;
            updateTree();
            this.treeLock = false;
            adjustTree();
            ViewModel viewModel = this.getViewModel();
            if (viewModel instanceof TreeFilterModel) {
                TreeFilterModel treeFilterModel = (TreeFilterModel) viewModel;
                treeFilterModel.setMustRebuild(false);
            }
            this.mustRebuild = false;
        });
    }

    /**
     * mustRebuild is set around the rebuild so the silent node-column resets do not start further
     * rebuilds through tableChanged; the selection is saved before and restored after.
     */
    private void updateTree() {
        this.saveSelection();
        this.mustRebuild = true;
        this.rebuildTree(true);
        this.mustRebuild = false;
        this.restoreSelection();
    }

    private void doExpandAndScrollToFirstSelectedNode(int levels) {
        doExpand(levels);
        scrollToFirstSelectedNode();
    }

    private void doExpand(int levels) {
        ViewPanelTree.expandAll(this.tree, toLevel(levels));
    }

    private void doCollapse(int levels) {
        ViewPanelTree.collapseAll(this.tree, toLevel(levels));
    }

    /**
     * The level count is shifted by one when the root is hidden. For example, initLevels 2 with a
     * hidden root becomes level 3 for expandAll.
     */
    private int toLevel(int levels) {
        return this.tree.isRootVisible() ? levels : levels + 1;
    }

    private void scrollToFirstSelectedNode() {
        TreePath pathToFirstSelectedNode = this.tree.getSelectionPath();
        if (pathToFirstSelectedNode != null) {
            this.tree.scrollPathToVisible(pathToFirstSelectedNode);
        }
    }

    /**
     * Requires that the tree has a node for rowIndex, since its path is used without a check.
     */
    public final void ensureIndexIsVisible(int rowIndex) {
        ViewPanelTreeNode treeNode = this.tree.getTreeNodeAt(rowIndex);
        this.tree.scrollPathToVisible(treeNode.getTreePath());
    }

    /**
     * Precondition: the menu contains a JSeparator. The loop stops at the first one, and four tree
     * actions plus a closing separator are inserted right after it.
     */
    private JPopupMenu addTreeContextMenuItems(JPopupMenu contextMenu) {
        int index;
        for (index = 0; !(contextMenu.getComponent(index) instanceof JSeparator); index++) {
            // Suche Position der Separator-Zeile
        }
        index++; // Nachher einfügen
        Action unfoldAction = new AbstractAction("Aufklappen") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                doExpandAndScrollToFirstSelectedNode(-1);
            }
        };
        contextMenu.insert(unfoldAction, index++);

        Action unfoldLevel1Action = new AbstractAction("Aufklappen 1 Ebene") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                doExpandAndScrollToFirstSelectedNode(1);
            }
        };
        contextMenu.insert(unfoldLevel1Action, index++);

        Action unfoldLevel2Action = new AbstractAction("Aufklappen 2 Ebenen") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                doExpandAndScrollToFirstSelectedNode(2);
            }
        };
        contextMenu.insert(unfoldLevel2Action, index++);

        Action collapseAction = new AbstractAction("Zuklappen") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                doCollapse(-1);
            }
        };
        contextMenu.insert(collapseAction, index++);

        contextMenu.insert(new JPopupMenu.Separator(), index);
        return contextMenu;
    }

    /**
     * Empty hook that subclasses can override; it is called for clicks while the panel is enabled.
     */
    protected void mouseClickedOnTree(MouseEvent event) {

    }

    /**
     * Called on both press and release because Swing platforms differ on which of the two reports
     * isPopupTrigger; with Ctrl held, the developer menu is shown instead.
     */
    private void mousePressedOnTree(MouseEvent event) {
        if (!event.isPopupTrigger()) {
            return;
        }
        if (event.isControlDown()) {
            makeDeveloperMenu().show(event.getComponent(), event.getX(), event.getY());
        } else if (this.treeContextMenu != null) {
            this.treeContextMenu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    private void mouseReleasedOnTree(MouseEvent event) {
        mousePressedOnTree(event);
    }

    /**
     * Forwards mouse events to the panel's handlers only while the panel is enabled.
     */
    private final class TreeMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent event) {
            if (TreeViewPanel.this.isEnabled())
                TreeViewPanel.this.mouseClickedOnTree(event);
        }

        @Override
        public void mousePressed(MouseEvent event) {
            if (TreeViewPanel.this.isEnabled())
                TreeViewPanel.this.mousePressedOnTree(event);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (TreeViewPanel.this.isEnabled())
                TreeViewPanel.this.mouseReleasedOnTree(event);
        }
    }

    /**
     * Pairs a child and a parent column name; this class reads only the child name, for the
     * sibling test, and both reach the tree through TreeConfig. The public no-argument constructor
     * lets the configuration framework create instances.
     */
    public static final class LinkColumn implements AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
        @ConfigurableField(editor = EditorString.class)
        @EditorString.EdOptsString
        private String childLinkColumnName;
        @ConfigurableField(editor = EditorString.class)
        @EditorString.EdOptsString
        private String parentLinkColumnName;

        public LinkColumn() {
        }

        LinkColumn(String childLinkColumnName, String parentLinkColumnName) {
            this.childLinkColumnName = childLinkColumnName;
            this.parentLinkColumnName = parentLinkColumnName;
        }

        public String getChildLinkColumnName() {
            return childLinkColumnName;
        }

        public String getParentLinkColumnName() {
            return parentLinkColumnName;
        }
    }

    /**
     * Keeps nodekeys equal to the set of collapsed nodes: the key is added before a collapse and
     * removed before an expand.
     */
    private final class ExpandListener implements TreeWillExpandListener {
        @Override
        public void treeWillCollapse(TreeExpansionEvent event) {
            ViewPanelTreeNode node = (ViewPanelTreeNode) event.getPath().getLastPathComponent();
            TreeViewPanel.this.nodekeys.add(node.getStringKey());
        }

        @Override
        public void treeWillExpand(TreeExpansionEvent event) {
            ViewPanelTreeNode node = (ViewPanelTreeNode) event.getPath().getLastPathComponent();
            TreeViewPanel.this.nodekeys.remove(node.getStringKey());
        }
    }

    /**
     * When tab 0 (the tree) becomes selected and no tree operation holds treeLock, the tree is
     * rebuilt and then synced to the table selection. With a TreeFilterModel this happens only if
     * the model has a pending rebuild request, which is then cleared; with any other model it
     * always happens. A null tabbedPane counts as tab 0.
     */
    private final class TabChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            int sel = TreeViewPanel.this.tabbedPane != null ? TreeViewPanel.this.tabbedPane.getSelectedIndex() : 0;
            if (sel == 0 && !TreeViewPanel.this.treeLock) {
                ViewModel mmodel = TreeViewPanel.this.getViewModel();
                if (mmodel instanceof TreeFilterModel) {
                    TreeFilterModel treeFilterModel = (TreeFilterModel) mmodel;
                    if (treeFilterModel.hasMustRebuild()) {
                        TreeViewPanel.this.treeLock = true;
                        TreeViewPanel.this.updateTree();
                        TreeViewPanel.this.treeLock = false;
                        treeFilterModel.setMustRebuild(false);
                        TreeViewPanel.this.adjustTree();
                    }
                } else {
                    TreeViewPanel.this.treeLock = true;
                    TreeViewPanel.this.updateTree();
                    TreeViewPanel.this.treeLock = false;
                    TreeViewPanel.this.adjustTree();
                }
            }
        }
    }

    /**
     * Without a table view, the tree's scroll pane and a temporary viewTable true are swapped in
     * around the base call. Both are restored afterwards, so the base code builds its tabs around
     * the tree.
     */
    @Override
    protected final void buildAndAddTabbedPane() {
        if (this.getViewDesc().isViewTable()) {
            super.buildAndAddTabbedPane();
            return;
        }
        JScrollPane sp = this.scrollPane;
        this.scrollPane = this.treeScrollPane;
        this.getViewDesc().setViewTable(true);
        super.buildAndAddTabbedPane();
        this.getViewDesc().setViewTable(false);
        this.scrollPane = sp;
    }

    @Override
    protected void build(boolean firstTime) {
        // A view without a table sets config table 0 before the base build runs.
        if (!this.getViewDesc().isViewTable()) {
            this.getViewDesc().setConfigTable(0);
        }
        super.build(firstTime);
    }

    @Override
    protected final void setInitialSize() {
        // The table pane is sized in a table view, otherwise the tree pane.
        JScrollPane scrollPane = this.getViewDesc().isViewTable() ? this.scrollPane : this.treeScrollPane;
        scrollPane.setMinimumSize(DEFAULT_SCROLLPANE_DIMENSION);
        scrollPane.setPreferredSize(DEFAULT_SCROLLPANE_DIMENSION);
    }

    /**
     * Ignores both arguments; calling it has no effect on this panel.
     */
    @Override
    public final void setTableVisible(boolean hasViewTable, boolean visible) {
        return;
    }

    protected final ViewPanelTree getTree() {
        return this.tree;
    }
}
