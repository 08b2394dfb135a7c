package xcnf.core.view.panel;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.awt.XBorderLayout;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.DbiException;
import xcnf.core.util.Loggers;
import xcnf.core.util.Throwables;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.datatransfer.ViewTransferHandler;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.link.LinkForwardingDiscriminator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelHelper;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.SequentialViewModelAdapter;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.table.SimpleViewTable;
import xcnf.core.view.table.ViewTable;

public class SimpleViewPanel extends JPanel
        implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
    private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

    /**
     * Use it to suppress the column sort feature of the JTable created for that view.
     */
    @EditorBoolean.EdOptsBool
    @ConfigurableField(editor = EditorBoolean.class, optional = true, //
            jsonField = "disableTableSort", label = "Sortieren der Tabelle abschalten?")
    protected boolean disableTableSort;

    private JPanel mainPanel;
    private JInternalFrame parentFrame;
    /** may be {@code null} */
    private ViewPanel masterPanel;
    private MouseAdapter masterListener;

    private ViewModel myViewModel;
    private ViewTable cnfDataTable;

    protected GridColumnModel myColumnModel;

    protected LinkDesc[] linkDescs;
    private ViewDesc myViewDesc;
    protected ActionHandler actionHandler;

    protected JScrollPane scrollPane;
    protected JPanel tablePane;

    private final JLabel modifiedLabel = new JLabel();

    private boolean modifiedLabelEnabled = true;
    /**
     * Call {@link #updateRowCountLabel()} after changing this field manually.
     */
    protected int rowCount;
    protected JLabel rowCountLabel;

    private JButton[] detailButtons = new JButton[0];

    protected FilterPanel myFilterPanel;
    protected CnfView myCnfView;

    private ViewModel mySortModel;

    protected JPanel buttonPanel;
    private JPopupMenu contextMenu;
    private boolean inner;

    /**
     * Never {@code null}.
     */
    protected SavedSelection savedSelection = SavedSelection.emptySelection();

    private final class TableKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(final KeyEvent event) {
            if (XCNFSettings.getInstance().isDisableCopyCellShortcut()) {
                return;
            }
            copyCell(event);
        }
    }

    @Override
    public final void addSelect() {
        // Rebuilds the model so the rows present before the call come first, followed by a fresh
        // load from the database; listeners stay disabled until the end so intermediate clears
        // don't reach the table.
        int romCount = 0;
        try {
            myViewModel.disableListeners(true);
            // Snapshot of every current row, taken before the model is cleared and reloaded.
            final int[] selected = IntStream.range(0, myViewModel.getRowCount()).toArray();
            final ViewModel preSelection = myViewModel.copyWithDefaultTypes(selected);

            try {
                myViewModel.clear();
                myViewModel.refreshDbi(false, null, false);
                myViewModel.loadFromDbi();
                if (myViewModel instanceof final FilterModel myFM) {
                    myFM.remap(false);
                }
            } catch (final Exception exc) {
                myViewModel.clear();
                Loggers.logHandledThrowable(logger, exc);
            }
            // Column indices 0..n-1 of the snapshot, used as both source and target fields so each
            // column maps onto itself.
            final int[] toTrgtFlds = IntStream.range(0, preSelection.getColumnCount()).toArray();
            final int[] allVw = IntStream.range(0, myViewModel.getRowCount()).toArray();
            final ViewModel postSelection = myViewModel.copyWithDefaultTypes(allVw);
            // Row initialization is switched off while pasting so the copied values are not
            // overwritten by defaults; the finally block restores the previous setting even if a
            // paste throws.
            final var init = myViewModel.isRowInitalizationEnabled();
            myViewModel.setRowInitializationEnabled(false);
            try {
                myViewModel.clear();
                myViewModel.paste(preSelection, null, toTrgtFlds, toTrgtFlds, false, false);
                myViewModel.paste(postSelection, null, toTrgtFlds, toTrgtFlds, false, false);
            } finally {
                myViewModel.setRowInitializationEnabled(init);
            }
            myViewModel.confirm();
            // Number of pasted previous rows; setRowSelection uses it after listeners are
            // re-enabled.
            romCount = preSelection.getRowCount();
        } finally {
            myViewModel.disableListeners(false);
        }
        // Runs after listeners are re-enabled so the selection change reaches the table.
        setRowSelection(romCount);
        saveSelection();
    }

    @Override
    public final void diffSelect() {
        final ViewModel tCM = myViewModel.getBaseModel();
        // Nothing to compare against when the base model is empty.
        if (tCM.getRowCount() == 0) {
            return;
        }

        try {
            final ViewModel dbiModel = tCM.copyWithDefaultTypes(IntStream.range(0, tCM.getRowCount()).toArray());

            // Only the copy is refreshed; the base model keeps its current rows for the
            // comparison.
            dbiModel.refresh();

            final int[] keyFlds = tCM.getKeyIndizes();
            final Set<String> keys = IntStream.range(0, dbiModel.getRowCount())
                    .mapToObj(row -> ViewPanelHelper.getKeyString(dbiModel, row, keyFlds))
                    .collect(Collectors.toSet());

            final boolean[] invalid = tCM.getRawModel().getInvalid();
            final boolean[] deleted = tCM.getRawModel().getDeleted();

            // Iterates from the last row down because deleteRow shifts the indices of later rows.
            for (int row = tCM.getRowCount() - 1; row >= 0; row--) {
                final String key = ViewPanelHelper.getKeyString(tCM, row, keyFlds);
                if (keys.contains(key)) {
                    // The value index is read before deleteRow, because the row index no longer
                    // refers to this row afterwards.
                    final int sbLine = tCM.getValueIndex(row);
                    tCM.deleteRow(row);
                    // The row is not kept as a pending delete but flagged invalid, so it drops out
                    // of the view without being deleted on save.
                    deleted[sbLine] = false;
                    invalid[sbLine] = true;
                }
            }
            // Remap and confirm happen once after all deletions rather than per row.
            myViewModel.remap(true);
            myViewModel.confirm();
        } catch (final IOException exc) {
            Global.err(getViewContext(), "can't diff", exc);
        }
    }

    @Override
    public void sortOnLoad() {
        // The sort model is created lazily on first use.
        if (mySortModel == null) {
            makeCnfViewSort();
        }
        this.myViewModel.linkSort();
        this.persistentSort(mySortModel);
        if (this.cnfDataTable != null) {
            // the table is not yet created during the initialization
            this.cnfDataTable.resetHeader();
        }
    }

    @Override
    public final void refreshSelected() {
        this.invalidateLinks();
        this.myViewModel.refreshRows(ViewPanels.selectedModelRowsOf(this));
    }

    @Override
    public final void restrictRefresh() {
        final ViewDesc viewDesc = getViewDesc();
        // Without a query or a Dbi there is nothing to restrict.
        if (viewDesc.getQuery() == null) {
            return;
        }
        final Dbi dbi = getViewModel().getDbi();
        if (dbi == null) {
            return;
        }

        final String selfWhere = ViewModelHelper.makeSelfWhereClause(myViewModel.getBaseModel());
        // Without a self clause, "1=0" makes the restricted query return no rows instead of the
        // whole view.
        final String where = Objects.requireNonNullElse(selfWhere, "1=0");

        // Capacity reserves space for the longer of the two connectors so one size fits either
        // branch.
        final StringBuilder stringBuilder = new StringBuilder(viewDesc.getQuery().length()
                + Math.max("\nAND ".length(), "\nWHERE ".length()) + where.length());

        // A query that already contains a WHERE gets the restriction joined with AND.
        stringBuilder.append(viewDesc.getQuery()).append(viewDesc.isContainsWhere() ? "\nAND " : "\nWHERE ")
                .append(where);

        dbi.setQuery(ViewQuery.of(stringBuilder.toString()), true);
    }

    @Override
    public final void save(final boolean commit) throws IOException {
        // Stops the table editor first; if it refuses, nothing is saved and no exception is
        // raised.
        if (!this.stopEditing()) {
            return;
        }

        try {
            myViewModel.save(commit);

        } catch (final IOException exc) {

            // A database error anywhere in the cause chain is handed to handleDbiException before
            // the IOException is rethrown to the caller.
            Throwables.getCausalCause(exc, DbiException.class).ifPresent(this::handleDbiException);

            throw exc;
        }
    }

    /**
     * Selects the row named by the failing key and returns its base row, or the base row selection
     * when that key is not found.
     */
    private int selectLineOnErr(final DbiException exc) {
        // A one-row saved selection holding only the key and new flag of the failing row.
        savedSelection = new SavedSelection(//
                new Object[][] { { exc.getKey() } }, // saveStore
                new boolean[] { exc.isNew() }, // saveNew
                new int[0]); // selectedRows
        this.clearSelection();
        this.restoreSelection();
        return (ViewPanels.isSelectionEmpty(this)
                ? this.getBaseRowSelection()
                : this.myViewModel.getBaseRow(ViewPanels.selectedModelRowOf(this)));
    }

    @Override
    public final ViewPanel makeDetailPanel(final String linkName) {
        // Returns the first link whose name matches, or null when none does.
        for (final LinkDesc element : this.linkDescs) {
            // search linkDesc by name
            if (element.linkName.equals(linkName)) {
                return makeDetailPanel(element, false);
            }
        }
        return null;
    }

    @Override
    public ViewPanel makeDetailPanel(final LinkDesc linkDesc, final boolean inTabbed) {
        final int linkType = linkDesc.getLinkType();
        // Link type 11 forwards to another link chosen by its discriminator and recurses on that
        // link.
        if (linkType == 11) {
            final String redirectLinkName = ((LinkForwardingDiscriminator) linkNameToLinkForwardingDiscriminatorCache
                    .getUnchecked(linkDesc.linkName)).selectedRedirectLinkName();
            final LinkDesc redirectLink = LinkDescs.getLinkDesc(this, redirectLinkName);
            return makeDetailPanel(redirectLink, inTabbed);
        }

        final ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(getViewContext());
        // Every link type other than 1 opens its detail without data and bound to a master panel.
        final boolean linked = linkType != 1;
        if (linked) {
            generator.noData();
        }
        generator.viewName(ViewContexts.expandProperty(getViewContext(), linkDesc.detailView));
        final boolean indirect = linkType == 3;
        // Type 3 links attach to this panel's master rather than to this panel; the master may be
        // null.
        ViewPanel linkMasterPanel = indirect ? getMaster() : this;

        if (indirect && (linkMasterPanel != null)) {
            // For indirect links whose name starts with "$", the master's own master is used when
            // present.
            if (linkDesc.linkName.startsWith("$")) {
                linkMasterPanel = Objects.requireNonNullElse(linkMasterPanel.getMaster(), linkMasterPanel);
            }
        }
        if (linked) {
            generator.masterPanel(linkMasterPanel, linkDesc);
        }
        if (linkDesc.viewModifier != null) {
            // Modifiers are skipped when there is no master panel to supply them.
            if (linkMasterPanel != null) {
                generator.viewModifier(linkMasterPanel.getLinkModifier(linkDesc.viewModifier));
            }
        }
        if (linkDesc.columnModifier != null) {
            if (linkMasterPanel != null) {
                generator.columnModifier(linkMasterPanel.getLinkCdModifier(linkDesc.columnModifier));
            }
        }
        final ViewPanel viewPanel = generator.generateViewPanel();
        if (parentFrame instanceof final ViewFrame pViewFrame) {
            // Linked details get an id derived from the parent frame's id and the link name.
            if (linkType != 1) {
                viewPanel.setParentId(pViewFrame.getId() + "." + linkDesc.linkName);
            }
        }

        viewPanel.setInTabbed(inTabbed);
        if (linkDesc.sortList != null) {
            setSortList(viewPanel.getViewModel(), linkDesc.sortList);
        }
        return viewPanel;
    }

    /**
     * Hook for subclasses to modify a view panel.
     * <p>
     * Default behavior: Do nothing.
     *
     * @param viewPanel The view panel to be modified.
     */
    protected void modifyViewPanel(final ViewPanel viewPanel) {
    }

    @Override
    public final ViewPanel openDetail(final String linkName, final boolean controlDown) {
        // Returns null when no link has the given name.
        return Stream.of(linkDescs)
                // search linkDesc by name
                .filter(linkDesc -> linkDesc.linkName.equals(linkName)).findFirst()
                .map(linkDesc -> openDetail(linkDesc, controlDown)).orElse(null);
    }

    @Override
    public final ViewPanel openDetail(final int index, final boolean controlDown) {
        // The index is used directly, so an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return openDetail(linkDescs[index], controlDown, null);
    }

    private final ViewPanel openDetail(final LinkDesc linkDesc, final boolean controlDown) {
        return openDetail(linkDesc, controlDown, null);
    }

    /**
     * Opens the detail of the given link while showing a wait cursor.
     */
    protected final ViewPanel openDetail(final LinkDesc linkDesc, final boolean controlDown,
            final String parentId) {
        // The finally block restores the default cursor even when opening the detail throws.
        Cursors.setCursor(Cursor.WAIT_CURSOR, this, true);
        try {
            return detailButtonAction(linkDesc, controlDown, parentId);
        } finally {
            Cursors.setCursor(Cursor.DEFAULT_CURSOR, this, false);
        }
    }

    @Override
    public final ViewPanel openDefaultDetail(final boolean controlDown) {
        return doOpen(controlDown);
    }

    @Override
    public final void setLinkDescs(final LinkDesc[] linkDescs) {
        // Stores a copy, so later changes to the caller's array don't affect this panel.
        this.linkDescs = linkDescs.clone();
    }

    protected void initLinkDescs() {
        // Links are loaded from the view description only once; a set array is kept.
        if (this.linkDescs == null) {
            this.linkDescs = this.getViewDesc().getLinkDescs(this.getViewContext());
        }
    }

    @Override
    public final LinkDesc[] getLinkDescs() {
        this.initLinkDescs();
        return this.linkDescs;
    }

    @Override
    public final JButton[] getDetailButtons() {
        // Returns a copy so callers cannot replace the panel's buttons.
        return this.detailButtons.clone();
    }

    @Override
    public final void setMaster(final ViewPanel masterPanel) {
        this.masterPanel = masterPanel;

        // A null master only clears the field; any existing listener stays registered.
        if (this.masterPanel == null) {
            return;
        }

        final Component thisComp = this;

        // A listener left from a previous master means unlink was not called; it is removed from
        // the new master's table, which only works if it is the same table.
        if (this.masterListener != null) {
            logger.error(
                    "Potential memory leak encountered for view {}, i.e. missing invocation of sibling method 'unlink'.",
                    getViewDesc().getViewName());

            this.masterPanel.getOptionalJTable().ifPresent(table -> table.removeMouseListener(masterListener));
        }

        this.masterListener = new MouseAdapter() {

            @Override
            public void mousePressed(final MouseEvent event) {
                if (!thisComp.isEnabled()) {
                    return;
                }
                // Only an Alt-click on the master's table moves this detail to the selected master
                // row.
                if (!event.isAltDown()) {
                    return;
                }
                // Both clicks and listener checks are ignored while this panel is disabled or the
                // master has no selection.
                if (ViewPanels.isSelectionEmpty(masterPanel)) {
                    // nothing to select
                    return;
                }
                try {
                    Cursors.setCursor(Cursor.WAIT_CURSOR, thisComp, true);
                    final int baseRow = masterPanel.getViewModel()
                            .getBaseRow(ViewPanels.selectedModelRowOf(masterPanel));
                    myViewModel.setMasterRow(baseRow);
                    /* refreshes regardless */
                    refreshDetail();
                } finally {
                    Cursors.setCursor(Cursor.DEFAULT_CURSOR, thisComp, false);
                }
            }
        };

        this.masterPanel.getOptionalJTable().ifPresent(table -> table.addMouseListener(masterListener));
    }

    private void refreshDetail() {
        this.doRefresh(true);
        if (this.parentFrame == null) {
            return;
        }
        // Brings the detail frame to the front after refreshing; a vetoed selection is only
        // logged.
        try {
            this.parentFrame.setSelected(true);
        } catch (final PropertyVetoException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
        }
    }

    @Override
    public final ViewPanel getMaster() {
        return this.masterPanel;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void init() {
        this.build(true);

        // Each standard action that exists gets its key bound in this panel's ancestor input map,
        // so the key works while any child has focus.
        final Action deleteAction = getAction(StdFunc.ActionType.DELETE);
        if (deleteAction != null) {
            final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
            this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "delete");
            deleteAction.putValue(Action.ACCELERATOR_KEY, key);
            this.getActionMap().put("delete", deleteAction);

            // The delete action is enabled only if at least one selected row maps to a value and
            // every one of those rows passes the delete checks.
            actionHandler.add(deleteAction, 64, (tViewModel, selected) -> {

                final int[] isn = IntStream.of(selected).filter(row -> ViewModels.isMappedToValue(tViewModel, row))
                        .toArray();
                return (isn.length > 0) && this.checkDeleteEnable(isn)
                        && IntStream.of(isn).allMatch(myViewModel::canDelete);
            });
        }

        final Action saveAction = getAction(StdFunc.ActionType.SAVE);
        if (saveAction != null) {
            final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK);

            this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "save");
            saveAction.putValue(Action.ACCELERATOR_KEY, key);
            this.getActionMap().put("save", saveAction);
        }
        final Action insertAction = getAction(StdFunc.ActionType.INSERT);
        if (insertAction != null) {
            final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

            this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "insert");
            insertAction.putValue(Action.ACCELERATOR_KEY, key);
            this.getActionMap().put("insert", insertAction);
        }
        final Action refreshAction = getAction(StdFunc.ActionType.REFRESH);
        if (refreshAction != null) {
            // F5 is only bound for top-level panels, not for inner ones
            if (!this.inner) {
                final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);

                this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "refresh");
                refreshAction.putValue(Action.ACCELERATOR_KEY, key);
                this.getActionMap().put("refresh", refreshAction);
            }
        }
        this.getOptionalJTable().ifPresent(table -> {
            // Drag and drop and the paste rebinding are skipped in a headless environment.
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }

            final TransferHandler viewTranferHandler = this.newViewTransferHandler();
            table.setTransferHandler(viewTranferHandler);
            table.setDragEnabled(true);
            table.setDropMode(DropMode.ON);

            // enable dnd for view panel too
            this.setTransferHandler(viewTranferHandler);

            // Bind the table's existing paste command in its focused-window input map as well
            final KeyStroke pasteKey = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);
            // Copies the table's existing Ctrl+V binding to the focused-window map so paste works
            // when the table itself lacks focus; nothing is added if the table has no binding.
            final int focused = table.getConditionForKeyStroke(pasteKey);
            if (focused != JComponent.UNDEFINED_CONDITION) {
                final Object pasteSelector = table.getInputMap(focused).get(pasteKey);
                if (pasteSelector != null) {
                    table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(pasteKey, pasteSelector);
                }
            }
        });
    }

    protected TransferHandler newViewTransferHandler() {
        return new ViewTransferHandler();
    }

    @Override
    public final ActionHandler getActionHandler() {
        return this.actionHandler;
    }

    protected void build(final boolean firstTime) {
        logger.trace("About to build view panel: {}", this);

        // build runs the steps in dependency order: column model before table, table before scroll
        // pane, panels before the tabbed pane and header.
        this.setLayout(new XBorderLayout());
        this.setFocusCycleRoot(true);

        if (this.myViewDesc.hasLayoutRight()) {
            this.myViewDesc.internalSaveLayout();
        }
        ColumnDescs.loadLayout(this.myViewModel.getAllColumnDescs(), this.myViewDesc, this.getViewModel());

        this.buildActionsAndButtons();

        this.buildColumnModel();

        this.cnfDataTable = createDefaultViewTable();

        // The table may wrap the model, so the model is taken back from the table and later calls
        // use the table's model.
        this.myViewModel = this.cnfDataTable.getModel();
        this.myViewModel.setViewPanel(this);

        layoutDataTable();

        this.myViewModel.addTableModelListener(this);
        this.myViewModel.addViewModelListener(this);

        this.addPropertyChangeListener(event -> {
            if ("modified".equals(event.getPropertyName())) {
                this.updateModifiedLabel();
            }
        });

        this.getOptionalJTable().ifPresent(table -> table.addKeyListener(new TableKeyListener()));

        // Build the panel
        makeScrollPane();

        this.setInitialSize();

        final JPanel myStatusPane = new JPanel(new BorderLayout());

        myStatusPane.add(rowCountLabel, BorderLayout.WEST);

        this.updateFrameTitle();

        if (this.modifiedLabelEnabled) {
            myStatusPane.add(this.modifiedLabel, BorderLayout.EAST);
        }

        this.tablePane = new JPanel(new BorderLayout());
        // The filter panel is initialized only on the first build, not on rebuilds.
        if ((this.myFilterPanel != null) && firstTime) {
            this.myFilterPanel.init();
        }
        this.addScrollPane();
        this.tablePane.add(myStatusPane, BorderLayout.SOUTH);

        this.buildMainPanel();

        this.buildDetailPanel();

        this.contextMenu = buildContextMenu();

        this.buildAndAddTabbedPane();

        addCmdPanel(firstTime);

        this.setupCopyPaste();

        this.addMouseAdapterToDataTable();

        this.notifySetSelected();

        this.add(this.getVerticalTabbedPane() == null ? this.mainPanel : this.getVerticalTabbedPane(),
                BorderLayout.CENTER);

        this.addHeader();
        this.finalInit();

        final ViewModel model = getViewModel();
        final ViewModel masterModel = model.getMasterModel();
        // Master rows are not set when the master model is a SequentialViewModelAdapter.
        if (!(masterModel instanceof SequentialViewModelAdapter)) {
            model.setMasterRows();
        }
        // The row count is read only after master rows are set, then shown in the label.
        this.rowCount = ViewPanels.getRowCountOf(this);

        this.updateRowCountLabel();

        this.fireViewPanelBuild();
    }

    final GridColumnModel getColumnModel() {
        return myColumnModel;
    }

    ViewTable createDefaultViewTable() {
        return new SimpleViewTable(getViewModel(), this.getColumnModel(), !disableTableSort, false,
                this.getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.VIEW_ONLY_TABLE));
    }

    protected void setInitialSize() {
        // Start with size of a scrollPane but
        // make it possible to shrink the Panel
        this.scrollPane.setMinimumSize(createDefaultScrollPaneDimension());
        scrollPane.setPreferredSize(createDefaultScrollPaneDimension());
    }

    private void buildColumnModel() {
        final AbstractColumnDesc[] cds = this.myViewModel.getAllColumnDescs();

        makeColumnModel(cds);

        this.myColumnModel.init();

        this.myCnfView = this.makeColumnCnfView();
        // The label is created here because build adds it to the status pane afterwards.
        this.rowCountLabel = new JLabel();

        // Sorting runs before the table exists; sortOnLoad skips resetting the header in that
        // case.
        this.sortOnLoad();

        this.specialInit();
    }

    private void buildActionsAndButtons() {
        makeActions(this.myViewDesc);

        if (this.myViewDesc.isStdButtons()) {
            // Buttons value 2 builds no buttons; 1 shows the reduced set, any other value the
            // expanded set.
            if (myViewDesc.getButtons() != 2) {
                buildButtons();
                if (this.myViewDesc.getButtons() == 1) {
                    this.setButtonsReduced();
                } else {
                    this.setButtonsExpanded();
                }
            }
        }
    }

    private void buildMainPanel() {
        this.mainPanel = new JPanel(new XBorderLayout());
        this.setVerticalTabbedPane(null);
        // Detail type 3 wraps the main panel in a vertical tabbed pane, which then replaces it in
        // build.
        if (this.myViewDesc.getDetailType() == 3) {
            this.setVerticalTabbedPane(makeTabbedViewPanel(this.mainPanel));
        }
        if ((this.buttonPanel != null) && this.myViewDesc.isStdButtons()) {
            addToPane(this.buttonPanel, BorderLayout.WEST);
        }
    }

}
