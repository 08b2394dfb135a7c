/*
 * Embeds a detail view panel, built from a link description, inside a mask panel so that it
 * follows the rows selected in a master panel. build resolves the link description from the master
 * it is given and may redirect the driving master to an ancestor. deferredBuild then lazily
 * creates the detail panel from the original master, feeds it the selected master rows and lays it
 * into the mask panel. Refresh, validation, storing, selection and close calls are forwarded to
 * that detail panel once it exists, and give no-ops or neutral results before then. Subclasses
 * supply column setup and final panel changes through the two abstract hooks called during
 * creation.
 */
package xcnf.core.view.form.pane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import xcnf.core.swing.JTables;
import xcnf.core.view.Viewlet;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

public abstract sealed class AbstractLinkPane extends SimpleMaskPane implements LinkPane, DataPanel permits LinkSelectPane, SimpleLinkPane {

    /**
     * Shared empty starting value for masterKey, so compareKeys sees zero stored key rows until a
     * key set is assigned.
     */
    static final Object[][] EMPTY_KEY = new Object[0][];

    static final int[] CLEAR = new int[0];

    protected String myParams;

    protected String myLinkName;

    protected int myMax = -1;

    protected LinkDesc linkDesc;

    /**
     * master link columns index
     */
    private int[] keyIndex;

    /**
     * this is only used for initialization
     */
    private ViewPanel directMasterPanel;

    /**
     * Master whose selection drives this pane; it equals the panel given to build unless the link
     * type redirects it to an ancestor, and it can be null after that redirect.
     */
    protected ViewPanel linkMasterPanel;

    protected ViewPanel localLinkPaneViewPanel;

    protected ViewModel localLinkPaneViewModel;

    /**
     * current master key values
     */
    protected Object[][] masterKey = EMPTY_KEY;

    /**
     * True while the detail panel is set up for several master rows; mustRebuild compares it with
     * the current row count.
     */
    private boolean hasViewTable;

    private boolean cleared;

    private TabbedPane myTabbedPane;

    private int myIndex;

    protected AbstractLinkPane() {
        super(new BorderLayout());
    }

    protected final ViewPanel getMasterPanel() {
        return linkMasterPanel;
    }

    protected final ViewModel getMasterModel() {
        return getMasterPanel().getViewModel();
    }

    /**
     * Parameters with a '{' directly followed by 'i' select the dip filter, parsed from the whole
     * parameter string. Otherwise the next two tokens go to parseFilterValue, so the tokenizer
     * must still hold both.
     */
    protected final void parseFilter(StringTokenizer tokenizer) {
        int pos = myParams.indexOf('{');
        if (pos != -1 && myParams.charAt(pos + 1) == 'i') {
            filterType = FilterType.DIP_FILTER;
            parseDipFilter(myParams, pos, true);
        } else {
            parseFilterValue(tokenizer.nextToken(), tokenizer.nextToken());
        }
    }

    /**
     * Computes keyIndex once and keeps it. With a link description that lists no link columns, the
     * master's own key columns are used; otherwise each key-link column is mapped to its master
     * column index. A missing link description therefore yields an empty array, which makes
     * compareKeys always report a mismatch.
     */
    protected final void ensureKeyIndexExists() {
        if (keyIndex != null) return;

        LinkColumnDesc[] linkColumnDescs = linkDesc != null ? linkDesc.linkColumn : new LinkColumnDesc[0];
        if (linkDesc != null && !(linkColumnDescs.length > 0)) {
            keyIndex = getMasterModel().getKeyIndizes();
        } else {
            keyIndex = Arrays.stream(linkColumnDescs)
                    .filter(LinkColumnDesc::isKeyLink)
                    .mapToInt(linkColumnDesc -> getMasterModel().findColumn(linkColumnDesc.getMasterColumn()))
                    .toArray();
        }
    }

    /**
     * Reads the key values of each selected master row into a rows-by-keys matrix; keyIndex must
     * already be set by ensureKeyIndexExists. Example: selected {4, 9} with two key columns gives
     * a 2x2 array, one row per selection.
     */
    protected final Object[][] newMasterKey(int[] selected) {
        Object[][] newMasterKeys = new Object[selected.length][keyIndex.length];
        for (int i = 0; i < selected.length; i++) {
            for (int k = 0; k < keyIndex.length; k++) {
                newMasterKeys[i][k] = getMasterModel().getValueAt(selected[i], keyIndex[k]);
            }
        }
        return newMasterKeys;
    }

    protected void rebuild(int ... selection) {
        deferredBuild(selection);
    }

    @Override
    public final ViewPanel getEmbeddedViewPanel() {
        return getEmbeddedViewPanel(false);
    }

    /**
     * With build true and no detail panel yet, creates it from the master's current selection;
     * otherwise returns the existing panel, which may be null.
     */
    @Override
    public final ViewPanel getEmbeddedViewPanel(boolean build) {
        if (build && localLinkPaneViewPanel == null) {
            deferredBuild(null);
        }
        return localLinkPaneViewPanel;
    }

    @Override
    public final String getLinkName() {
        return myLinkName;
    }

    @Override
    protected final DataModel getModel() {
        return linkMasterPanel == null ? null : linkMasterPanel.getViewModel();
    }

    /**
     * Refreshes the detail panel only on reload, and only when the master selection no longer
     * matches the stored masterKey; without a master panel or master table it refreshes
     * unconditionally. Returns false when nothing was refreshed, including when the master base
     * row is -1 while cleared is set.
     */
    @Override
    public final boolean doRefresh(boolean reload) {
        if (localLinkPaneViewPanel != null && reload) {
            localLinkPaneViewModel.setMasterRows();
            if (localLinkPaneViewModel.getMasterBaseRow() == -1 && cleared) {
                return false;
            }
            if (linkMasterPanel == null) {
                return localLinkPaneViewPanel.doRefresh(reload);
            }

            Optional<JTable> optionalMasterTable = linkMasterPanel.getOptionalJTable();
            if (optionalMasterTable.isEmpty()) {
                return localLinkPaneViewPanel.doRefresh(reload);
            }
            JTable masterTable = optionalMasterTable.get();
            int[] selected = JTables.selectedModelRowsOf(masterTable);
            // Example: masterKey {{7}} with one key column and master row 3 selected whose key
            // cell holds 7 compares equal, so nothing is refreshed. A value of 8, or a second
            // selected row, triggers the refresh and restart.
            if (!compareKeys(selected)) {
                boolean res = localLinkPaneViewPanel.doRefresh(reload);
                localLinkPaneViewPanel.start();
                return res;
            }
        }
        return false;
    }

    @Override
    public final boolean isEmpty(int row) {
        return false;
    }

    @Override
    public final boolean validate(boolean expandValidationToDetails) {
        if (localLinkPaneViewPanel != null && localLinkPaneViewPanel.getComponent().isShowing()) {
            return localLinkPaneViewPanel.validate(true);
        }
        return true;
    }

    @Override
    public final boolean deepValidation() {
        if (localLinkPaneViewPanel == null) {
            return true;
        }

        // Loads the detail model for the current master selection before validating, so the check
        // covers data that may never have been displayed. An IOException from loading is rethrown
        // unchecked.
        ViewModel viewModel = localLinkPaneViewPanel.getViewModel();
        viewModel.setMasterRows();
        try {
            viewModel.refresh();
        } catch (IOException exc) {
            throw new IllegalStateException(exc);
        }
        return localLinkPaneViewPanel.deepValidation();
    }

    @Override
    public final void store() throws IOException {
        if (localLinkPaneViewPanel == null) return;

        localLinkPaneViewPanel.saveSelection();
        localLinkPaneViewPanel.storePanel();
    }

    @Override
    public void build(String name, int columns, ViewPanel masterPanel) {
        build(name, masterPanel);
    }

    /**
     * Stores the name and the given master, which must not be null. Without a link name, linkDesc
     * is not looked up.
     */
    public final void build(String name, ViewPanel masterPanel) {
        myName = name;
        linkMasterPanel = Objects.requireNonNull(masterPanel);
        if (myLinkName == null) return;

        // The panel given here is kept for creating the detail panel, even when linkMasterPanel is
        // moved to an ancestor below.
        directMasterPanel = linkMasterPanel;
        //  get link desc
        linkDesc = LinkDescs.getOptionalLinkDesc(linkMasterPanel, myLinkName).orElse(null);
        // For link type 3 the driving master becomes the given panel's master. A link name
        // starting with '$' moves one more level up, and stays at the first level if there is no
        // further master.
        if (linkDesc != null && linkDesc.getLinkType() == 3) {
            linkMasterPanel = linkMasterPanel.getMaster();
            if (linkMasterPanel != null && linkDesc.linkName.startsWith("$")) {
                linkMasterPanel = Objects.requireNonNullElse(linkMasterPanel.getMaster(), linkMasterPanel);
            }
        }
    }

    @Override
    public boolean enableStatus(int row) {
        // Adds to the inherited check: a non-negative row that is new in the master model disables
        // the pane, while negative rows and a missing master skip that test.
        return super.enableStatus(row) && (row < 0 || linkMasterPanel == null || !getMasterModel().isNew(row));
    }

    @Override
    public final boolean checkForModification() {
        if (localLinkPaneViewPanel == null) return false;

        return localLinkPaneViewPanel.checkForModification();
    }

    @Override
    public final Viewlet.SaveType checkForSave(boolean reload) {
        if (localLinkPaneViewPanel == null) return Viewlet.SaveType.NONE;

        return localLinkPaneViewPanel.checkForSave(reload);
    }

    @Override
    public final void connect(TabbedPane tabbedPane, int index) {
        myTabbedPane = tabbedPane;
        myIndex = index;

        // The link description is connected only when it and the master both exist; the tab and
        // index are kept regardless for checkMustTransferM.
        if (linkDesc != null && linkMasterPanel != null) {
            linkDesc.connect(linkMasterPanel, tabbedPane, index);
        }
    }

    @Override
    public final boolean showPanel(ViewPanel viewPanel) {
        if (localLinkPaneViewPanel == viewPanel) return true;

        if (localLinkPaneViewPanel != null) {
            return localLinkPaneViewPanel.showPanel(viewPanel);
        }
        return false;
    }

    @Override
    public final ViewPanel getDetailPanel(String linkName) {
        return linkName.equals(getLinkName()) ? getEmbeddedViewPanel(true) : null;
    }

    @Override
    public final void saveSelection() {
        if (localLinkPaneViewPanel != null) {
            localLinkPaneViewPanel.saveSelection();
        }
    }

    @Override
    public final void restoreSelection() {
        if (localLinkPaneViewPanel != null) {
            localLinkPaneViewPanel.restoreSelection();
        }
    }

    @Override
    public final void setContainer(JPanel panel) {
        //  unused
    }

    /**
     * The data model must be a ViewModel; its view panel becomes the master, and the pane name is
     * empty.
     */
    @Override
    public final JPanel getEditPanel(String params, DataModel dataModel, List<MaskItem> maskItemList) {
        parseParams(params, dataModel);

        ViewModel viewModel = (ViewModel) dataModel;
        ViewPanel parentViewPanel = viewModel.getViewPanel();
        build("", parentViewPanel);

        return getMaskPanel();
    }

    @Override
    public final JPanel getMEditPanel(String params, DataModel model, List<MaskItem> maskItemList, boolean allNew, boolean[] modified) {
        return null;
    }

    /**
     * params is used as the link name looked up on the dialog's view panel; an unknown link gives
     * null instead of a panel.
     */
    @Override
    public final JPanel getSelectPanel(String params, DataModel model, List<MaskItem> maskItemList, SelectDialogPanel dialogPanel) {
        ViewPanel viewPanel = dialogPanel.getViewPanel();
        return LinkDescs.getOptionalLinkDesc(viewPanel, params)
                .map(dialogPanel::makeLinkSelectPane)
                .map(SelectPanel::getPanelComponent)
                .orElse(null);
    }

    @Override
    public final MaskItem[] getMaskItem() {
        return new MaskItem[0];
    }

    @Override
    public final void checkSetTabColor() {
        //  unused
    }

    @Override
    public final boolean isAnyOn() {
        return localLinkPaneViewModel != null && localLinkPaneViewModel.isSelectOn();
    }

    @Override
    public final void setModel(ViewModel model, int tabIndex) {
        localLinkPaneViewModel = model;
    }

    @Override
    public final JPanel getComponent() {
        return getMaskPanel();
    }

    @Override
    public final AbstractCmdPanel getCmdPanel() {
        return null;
    }

    @Override
    public final void close() {
        if (localLinkPaneViewPanel != null) {
            localLinkPaneViewPanel.close();
        }
    }

    @Override
    public final List<DataPanel> getDataPanels() {
        return List.of();
    }

    @Override
    public final List<SelectPanel> getSelectPanel() {
        return List.of();
    }

    /**
     * Reacts when a changed master column feeds a link column: it refreshes the detail panel and,
     * if no refresh happened, restarts it. The first matching column decides the result; with no
     * match or no link columns nothing is done.
     */
    @Override
    public final boolean refreshLov(int[] columnIndex, boolean reload) {
        if (localLinkPaneViewPanel == null) return false;

        LinkColumnDesc[] columnDescs = linkDesc.linkColumn;
        if (columnDescs.length == 0) return false;

        for (int element : columnIndex) {
            String name = getMasterModel().getColumnName(element);
            for (LinkColumnDesc columnDesc : columnDescs) {
                if (name.equals(columnDesc.getMasterColumn())) {
                    if (doRefresh(reload)) {
                        return true;
                    }
                    localLinkPaneViewPanel.start();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Creates the detail panel from directMasterPanel and marks it as inner and tabbed before the
     * subclass hooks run, then initializes it. The table is shown for several selected rows, and
     * hasViewTable records that mode. The parent id comes from the nearest panel up the master
     * chain that has one.
     */
    private void buildLocalLinkPanelViewPanel(int[] selected) {
        localLinkPaneViewPanel = directMasterPanel.makeDetailPanel(linkDesc, false);
        localLinkPaneViewPanel.setInner();
        localLinkPaneViewPanel.setInTabbed(true);

        setColumns();
        modifyViewPanel();

        localLinkPaneViewPanel.init();
        localLinkPaneViewPanel.setTableVisible(selected.length <= 1, selected.length > 1);
        hasViewTable = selected.length > 1;

        if (linkMasterPanel != null) {
            localLinkPaneViewPanel.setParentId(getParentId(linkMasterPanel));
        }

        localLinkPaneViewModel = localLinkPaneViewPanel.getViewModel();
    }

    /**
     * A null selection means the rows came from the master's current selection, and no explicit
     * refresh is done; an explicit selection forces a refresh before the panel is started. The
     * mask content is then replaced by the detail panel plus the optional command panel.
     */
    private void buildMaskPanel(int[] selection) {
        JPanel maskPanel = getMaskPanel();

        if (localLinkPaneViewPanel.getViewDesc().isSelectFirst() && localLinkPaneViewPanel.getViewDesc().isViewTable()) {
            localLinkPaneViewPanel.showSelectDialog();
        }
        if (selection != null) {
            localLinkPaneViewPanel.doRefresh(true);
        }
        localLinkPaneViewPanel.start();

        maskPanel.removeAll();
        maskPanel.add(localLinkPaneViewPanel.getComponent(), BorderLayout.CENTER);
        if (myCmdPanel != null) {
            maskPanel.add(myCmdPanel, BorderLayout.SOUTH);
        }
        maskPanel.repaint();
    }

    /**
     * Clears the detail model and refreshes it. The detail and command panels are added only when
     * the mask panel has no children yet, so a pane already laid out keeps its content.
     */
    private void buildMaskPanelForEmptySelection() {
        JPanel maskPanel = getMaskPanel();

        ViewModel viewModel = localLinkPaneViewPanel.getViewModel();
        viewModel.clear();
        localLinkPaneViewPanel.doRefresh(true);

        Component[] components = maskPanel.getComponents();
        if (components != null && components.length != 0) {
            return;
        }
        maskPanel.removeAll();
        maskPanel.add(localLinkPaneViewPanel.getComponent(), BorderLayout.CENTER);
        if (myCmdPanel != null) {
            maskPanel.add(myCmdPanel, BorderLayout.SOUTH);
        }
        maskPanel.repaint();
    }

    /**
     * Without a link description, shows a label naming the unknown link instead of a panel.
     * Otherwise the rows come from the argument or, when it is null, from the master's selection
     * (none without a master). The detail panel is created on first use or switched between
     * single- and multi-row display, given the rows as master rows, and then laid out. Only an
     * explicit empty array takes the cleared path; a null argument with no selected master rows
     * goes through the normal path.
     */
    protected final void deferredBuild(int[] selection) {
        int[] selected;

        JPanel maskPanel = getMaskPanel();
        if (linkDesc == null) {
            maskPanel.removeAll();
            JLabel label = new JLabel("unknown link:  " + myLinkName);
            maskPanel.add(label, BorderLayout.CENTER);
            return;
        }

        if (selection == null) {
            selected = linkMasterPanel == null ? new int[0] : ViewPanels.selectedModelRowsOf(linkMasterPanel);
        } else {
            selected = selection;
        }

        if (localLinkPaneViewPanel == null) {
            buildLocalLinkPanelViewPanel(selected);
        } else if (mustRebuild(selected.length)) {
            localLinkPaneViewPanel.setTableVisible(hasViewTable, selected.length > 1);
            hasViewTable = selected.length > 1;
        }
        localLinkPaneViewModel.setMasterRows(selected);

        if (selection != null && selection.length == 0) {
            buildMaskPanelForEmptySelection();
        } else {
            buildMaskPanel(selection);
        }
    }

    /**
     * True when the single/multi-row mode changed. Example: hasViewTable false with 3 selected
     * rows gives true, and hasViewTable true with 1 row also gives true; 1 row with hasViewTable
     * false gives false.
     */
    private boolean mustRebuild(int selectedRows) {
        return selectedRows > 1 ? !hasViewTable : hasViewTable;
    }

    /**
     * True only when key columns are known, the selection has as many rows as masterKey, and every
     * stored key value equals the master cell at the same position. An empty key column set or a
     * different row count always counts as changed.
     */
    protected final boolean compareKeys(int ... selected) {
        if (this.keyIndex != null && this.keyIndex.length != 0 && selected.length == masterKey.length) {
            for (int i = 0; i < selected.length; i++) {
                int row = selected[i];
                for (int k = 0; k < keyIndex.length; k++) {
                    if (!Objects.equals(masterKey[i][k], getMasterModel().getValueAt(row, keyIndex[k]))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Decides mustTransfer for several master rows, and rows must not be empty. With an enabling
     * link and a connected tab, the tab's disabled state alone decides. Otherwise the first row is
     * checked as usual, and an active filter then requires every further row to agree.
     */
    protected void checkMustTransferM(int[] rows) {
        if (linkDesc.isEnabling() && myTabbedPane != null) {
            // orElseThrow means a connected tabbed pane must provide a Swing tabbed component.
            mustTransfer = !((JTabbedPane) myTabbedPane.getTabbedPane().orElseThrow()).isEnabledAt(myIndex);
            return;
        }

        checkMustTransfer(rows[0]);
        if (!mustTransfer && filterType != FilterType.NO_FILTER) {
            if (filterType == FilterType.DIP_FILTER) {
                for (int i = 1; i < rows.length; i++) {
                    mustTransfer = !evaluateDip(getMasterModel(), rows[i]);
                    if (mustTransfer) return;
                }
            } else {
                // Filter values are compared as Integer against the first row. Example: rows {2,
                // 5} with filter values 1 and 2 set mustTransfer, while equal values leave it
                // false.
                Integer tpl = (Integer) getMasterModel().getValueAt(rows[0], getFilter().index());
                for (int row = 1; row < rows.length; row++) {
                    Integer value = (Integer) getMasterModel().getValueAt(rows[row], getFilter().index());
                    if (!Objects.equals(tpl, value)) {
                        mustTransfer = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Walks up the master chain to the first panel with a parent id. At the top, a panel inside a
     * ViewFrame uses the frame id, and any other panel gets an empty string.
     */
    private static String getParentId(ViewPanel mPanel) {
        String parentId = mPanel.getParentId();
        while (parentId == null) {
            if (mPanel.getMaster() == null) {
                JInternalFrame frame = mPanel.getParentFrame();
                return frame instanceof ViewFrame viewFrame ? viewFrame.getId() : "";
            }
            mPanel = mPanel.getMaster();
            parentId = mPanel.getParentId();
        }
        return parentId;
    }

    /**
     * Both hooks run in this order on each creation of the detail panel, after it is marked inner
     * and tabbed and before init.
     */
    protected abstract void setColumns();

    protected abstract void modifyViewPanel();
}
