package xcnf.core.view.panel;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.UserErrorException;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.configurable.ConfigTypeImporter;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.DbiException;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.swing.Cancellable;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.util.Loggers;
import xcnf.core.util.Throwables;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.export.Exports;
import xcnf.core.view.importer.DiffPanel;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.select.SelectDialog;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SimpleSelectDialogPanel;
import xcnf.core.view.table.ViewTable;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.updater.UpdaterException;

public class SimpleViewPanel extends JPanel implements ViewPanel,
        TableModelListener,
        ViewModelListener,
        ListSelectionListener,
        AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    private final static Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

    /**
     * The result of invoking {@link SimpleViewPanel#beforeDeleteWarningHook(boolean)}.
     * The {@link #DELETE_WITH_USER_WARNING} way would issue an user warning before
     * the delete, while {@link #DELETE_WITHOUT_USER_WARNING} will omit the user warning.
     * A {@link #CANCEL} cancels the deletion.
     *
     */
    protected static enum DeleteWarningResult {

        CANCEL, DELETE_WITH_USER_WARNING, DELETE_WITHOUT_USER_WARNING;

        public static DeleteWarningResult forUserWarinigFlag(boolean userWarning) {
            return userWarning ? DELETE_WITH_USER_WARNING : DELETE_WITHOUT_USER_WARNING;
        }

    }

    private JInternalFrame parentFrame;

    private JDialog parentDialog;

    private ViewModel myViewModel;

    private ViewTable cnfDataTable;

    protected GridColumnModel myColumnModel;

    protected LinkDesc[] linkDescs;

    private boolean cascadeCopy;

    private boolean cascadeDelete;

    private ViewDesc myViewDesc;

    private CnfView myCnfViewSelect;

    private CnfView myCnfSelect;

    private SimpleSelectDialogPanel selectDialogPanel;

    private SelectDialog selectDialog;

    /**
     * Context passed to the select dialog panel, -1 if none is set
     */
    private long myContext = -1;

    protected final Map<StdFunc.ActionType, JButton> menuButtons = new EnumMap<>(StdFunc.ActionType.class);

    private boolean rebuildSelectPane;

    private DeepCopyDelete deepCopyDelete;

    private Creator creator;

    /**
     * Built once on first get; later changes to the view description or model do not reach the
     * cached instance.
     */
    protected final Supplier<CopyParams> copyParamsSupplier = Suppliers.memoize(
            () -> new CopyParams(this, myViewDesc, myViewModel));

    public static final class CommitCanceledException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private CommitCanceledException(String message) {
            super(message);
        }

        private CommitCanceledException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Create the dialog panel
     * @param parent The parent dialog that contains the selection panel that is being created
     * @param editable true if the created select panel is editable
     * @param linked true if the created select panel has links
     */
    private void makeSelectDialog(SelectDialogPanel parent, boolean editable, boolean linked) {

        // The select views are built on first use only.
        if (myCnfSelect == null) {
            makeCnfSelects();
        }
        if (selectDialog == null) {
            // The panel is reloaded when it is newly created or rebuilt; an unchanged existing
            // panel keeps its data.
            boolean mustReload = true;
            if (selectDialogPanel == null) {
                selectDialogPanel = new SimpleSelectDialogPanel(
                        this,
                        getCnfViewSelect(),
                        myCnfSelect,
                        parent,
                        editable,
                        linked,
                        null);
            } else if (rebuildSelectPane) {
                selectDialogPanel.rebuild();
                rebuildSelectPane = false;
            } else {
                mustReload = false;
            }
            // -1 means no context has been set, so the panel keeps whatever context it has.
            if (myContext != -1) {
                selectDialogPanel.setContext(myContext, mustReload);
            }

            // Without a display there is no owner window to attach to or centre on.
            if (GraphicsEnvironment.isHeadless()) {
                selectDialog = new SelectDialog(
                        null,
                        getViewName(),
                        selectDialogPanel);
            } else {
                selectDialog = new SelectDialog(
                        ViewPanels.getOwnerOf(this),
                        getViewName(),
                        selectDialogPanel
                );

                Utilities.centerDialogToReference(selectDialog, this);
            }
        } else if (rebuildSelectPane) {
            selectDialogPanel.rebuild();
            rebuildSelectPane = false;
        }
    }

    protected CnfView getCnfViewSelect() {
        return myCnfViewSelect;
    }

    /**
     * opens the export dialog for this view
     *
     */
    protected void doExport() {
        try {
            // The dialog is built in the background; a failure there is reported and nothing is
            // shown.
            ExportDialog dialog = SwingWorkers.doInBackground((p) -> new ExportDialog(
                    this,
                    myViewModel,
                    getViewContext()
            ));
            Utilities.centerDialogToReference(dialog, getComponent());

            dialog.setVisible(true);
            // setVisible blocks for a modal dialog, so dispose runs after the user closes it.
            dialog.dispose();
        } catch (ExecutionException failure) {
            Global.err(getViewContext(), failure);
        }

    }

    /**
     * Starts an export to excel.
     * <p>
     * If ctrl is pressed or the global setting XCNFSettings#isXlsExp() is true, the excel export is started
     * by calling Exports#excel(javax.swing.JComponent, java.lang.String).<br>
     * Otherwise a direct export with the default export profile configured in the settings is issued. Its
     * parameters are taken from the current layout profile of the user if it holds that export profile,
     * otherwise from layout profile 0.
     *
     * @param ctrl      If true, the excel export dialog will be presented to the user - even if XCNFSettings#isXlsExp()
     *                  is false.
     * @param sheetName Name of the XLS Sheet
     * @throws IOException          I/O Error
     * @throws UserErrorException   User did something wrong
     * @throws java.sql.SQLException Database error
     */
    private void doExcel(
            boolean ctrl,
            String sheetName) throws IOException, UserErrorException, SQLException {
        XCNFSettings settings = XCNFSettings.getInstance();

        if (ctrl || settings.isXlsExp()) {
            Exports.excel(this, sheetName);
        } else {
            ViewContext ctx = this.getViewContext();
            int layout = ViewContexts.getLayoutProfileNrFor(ctx);

            Integer count = SqlExecutor.selectSingleValue(
                    ctx,
                    "select count(*) from xcnf_parameter where profile_nr=? and view_name=? and context='exp' and name=?",
                    Integer.class,
                    layout,
                    getViewName(),
                    settings.getDefaultExportProfil());

            // Falls back to layout profile 0 when the user's layout holds no parameters for the
            // default export profile.
            if (count == 0) {
                layout = 0;
            }
            Exports.directExcel(ctx, this, settings.getDefaultExportProfil(), layout);
        }

    }

    @Override
    public Importer doImport(boolean diff) {
        if (diff) {
            // The diff import replaces the frame's content, so it needs its own window.
            if (parentFrame == null) {
                throw new IllegalStateException(
                        "Strg+Import ist nicht möglich. Bitte die View in einem eigenen Fenster öffnen.");
            }

            Cursors.setDefaultCursor();

            DiffPanel diffPanel = DiffPanel.newDiffPanel(this);
            parentFrame.getContentPane().removeAll();
            parentFrame.getContentPane().add(diffPanel.getComponent(), BorderLayout.CENTER);
            parentFrame.pack();

            Importer imp = diffPanel.getImport().doImport(false);
            diffPanel.setMatchKey(imp.getMatchKey(myViewModel));

            //create index list for all cols only showing the imported colums admitting new cols
            int[] importIndex = Utilities.mergeIndizes(
                    imp.getImportIndex(), myViewModel.getColumnCount());
            diffPanel.setInsertIndex(importIndex);

            diffPanel.compare();

            // Both sides are confirmed after the compare, so the loaded data is not itself counted
            // as a pending change.
            diffPanel.getImport().getViewModel().confirm();
            diffPanel.getMaster().getViewModel().confirm();

            return imp;

        } else {
            try {
                String importerConfiguration = myViewDesc.getImportAction();

                Optional<Importer> configuredImporter = ConfigTypeImporter.newImporterInstanceFrom(
                        new ConfigTypeImporter(), this, importerConfiguration);

                // An importer configuration that yields no importer is reported with the
                // configuration text as message.
                Importer importer = configuredImporter.orElseThrow(
                        () -> new IllegalArgumentException(importerConfiguration));

                importer.doImport();

                return importer;

            } catch (IOException exc) {
                throw new IllegalArgumentException(exc);
            }
        }
    }

    /**
     * move a row upwards.
     * <p>
     * Action for Button or Menu item
     *
     * @param event action event
     */
    protected void doUp(ActionEvent event) {
        moveElement(
                event,
                v -> cnfDataTable.upElement(),
                sel -> sel[0]
        );
    }

    /**
     * move a row downwards.
     * <p>
     * Action for Button or Menu item
     *
     * @param event action event
     */
    protected void doDown(ActionEvent event) {
        moveElement(
                event,
                v -> cnfDataTable.downElement(),
                sel -> sel[sel.length - 1]
        );
    }

    /**
     * @param event                  the event causing the element to move
     * @param moveElementFunction    the action to move a single element
     * @param selectRectRowIndexFunc determines the index of the row where the cell rectangle of the table will be scrolled into view
     */
    protected final void moveElement(ActionEvent event,
                                     Consumer<Void> moveElementFunction,
                                     ToIntFunction<int[]> selectRectRowIndexFunc) {
        // Yields 1, 10 or the full row count, so with CTRL and SHIFT the loop runs once per row in
        // the model.
        int rows = rowsToMoveFor(event);
        // Throws NoSuchElementException when no table is present; moving rows needs a table.
        JTable table = getOptionalJTable().orElseThrow();
        try {
            // Listeners stay disabled for the whole loop; the finally block re-enables them even
            // if a move throws.
            getViewModel().disableListeners(true);
            // Marks the selection as adjusting so the repeated single-row moves fire no
            // intermediate selection events.
            table.getSelectionModel().setValueIsAdjusting(true);
            for (int i = 0; i < rows; ++i) {
                moveElementFunction.accept(null);
            }
        } finally {
            table.getSelectionModel().setValueIsAdjusting(false);
            // Reads the selection only after value adjusting ends but before listeners are
            // re-enabled, so the model rows captured are those after the moves and are not reset
            // by the listener refresh that follows.
            int[] selectedModelRowsBeforeRemap = ViewPanels.selectedModelRowsOf(this);
            getViewModel().disableListeners(false);
            if (selectedModelRowsBeforeRemap.length > 0) {
                // Restores the captured selection after listeners are back on, because re-enabling
                // them can reset the table selection; without this the moved rows would lose their
                // highlight.
                ViewPanels.selectModelRowsOf(this, selectedModelRowsBeforeRemap);
                // Scrolls to the row chosen by the caller: the first selected row when moving up,
                // the last when moving down, converted from model to view index because sorting
                // may reorder rows.
                table.scrollRectToVisible(table.getCellRect(
                        table.convertRowIndexToView(
                                selectRectRowIndexFunc.applyAsInt(selectedModelRowsBeforeRemap)),
                        0,
                        true));
            }
        }
        // Runs only when the moves complete without throwing.
        EditorControl.notifyListeners(false);
    }

    /**
     * Determines the rows to move/ step by or on the given event:
     * 1 without CTRL, 10 with CTRL, all rows with CTRL and SHIFT
     *
     * @param event event
     * @return number of rows
     */
    protected int rowsToMoveFor(ActionEvent event) {
        // Without CTRL the step is always 1, whatever SHIFT says.
        if ((event.getModifiers() & ActionEvent.CTRL_MASK) == 0) {
            return 1;
        }

        if (((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0)) {
            return 10;
        }

        // Returns the model row count, which is 0 for an empty model, so the move loop then does
        // nothing.
        return getViewModel().getRowCount();

    }

    /**
     * Does expand or reduce the columns and sets the button image accordingly<br>
     * @param expand true to display all columns, false to display only the configured columns
     */
    private void expand(boolean expand) {
        cnfDataTable.setExpanded(expand);
        cnfDataTable.configure(myColumnModel);
        layoutDataTable();
        XCNFSettings settings = XCNFSettings.getInstance();

        Icon icon = expand ? settings.getLeftIcon() : settings.getRightIcon();
        // Assumes a button for this action was registered; otherwise this throws
        // NullPointerException.
        menuButtons.get(StdFunc.ActionType.EXPAND_REDUCE).setIcon(icon);
        getOptionalJTable().ifPresent(JComponent::requestFocus);
    }

    /**
     * expands the columns of the table (i.e. shows all columns).
     * <p>
     * Action for Button or Menu item
     */
    @Override
    public void doExpand() {
        expand(true);
    }

    /**
     * reduces the columns of the table (i.e. shows the confiured single columns).
     * <p>
     * Action for Button or Menu item
     */
    @Override
    public void doReduce() {
        expand(false);
    }

    /**
     * Does creator insert for a new created object if control is not pressed. If control is pressed and the
     * creator may be ignored, the plain insert instead of the creator insert is executed. CTRL is pressed when
     * {@code controlDown = true}.
     *
     * @param controlDown - <code>true</code> if control key is pressed
     */
    protected void creatorInsert(boolean controlDown) {

        // call the creator unless controlDown is true and the creator may be ignored
        // fall back to doInsert if no creator is available
        if (creator == null || (controlDown && creator.mayIgnore())) {
            doInsert();
        } else {
            creator.create(this);
        }
    }

    /**
     * Regular insert ignoring the creator. This method should be used if the creator should explicitly be ignored.
     *
     * @return the inserted row
     */
    @Override
    public int doInsert() {

        // Proceeds when the view is already modified, or when editing stops and the save prompt is
        // not cancelled; && binds tighter than ||, so an unmodified view must pass both checks.
        if (isModified() || stopEditing() && (checkForSave(true) != Viewlet.SaveType.CANCEL)) {

            return isInsertOneRowForEachSelectedMaster()
                    ? doInsertOneRowForEachSelectedMaster()
                    : doSingleRowInsert();

        } else {
            return -1;
        }
    }

    private boolean isInsertOneRowForEachSelectedMaster() {
        return getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.ONE_ROW_FOR_EACH_SELECTED_MASTER);
    }

    /**
     * Inserts a single row for all selected master records.
     *
     * @return index of last inserted row or -1 if no rows were inserted
     */
    private int doInsertOneRowForEachSelectedMaster() {
        if (!stopEditing()) {
            return -1;
        }

        // The last of the inserted rows is selected and returned.
        List<Integer> rowList = cnfDataTable.getModel().insertRowsForMasterSelection();

        if (rowList.isEmpty()) {
            return -1;
        }

        int row = rowList.get(rowList.size() - 1);
        ViewPanels.selectModelRowOf(this, row, true);
        ViewPanels.selectFirstColumnOf(this);

        return row;
    }

    /**
     * Inserts a single row considering the current selection.
     *
     * @return index of inserted row, or -1 if no row was inserted
     */
    private int doSingleRowInsert() {
        if (!stopEditing()) {
            return -1;
        }

        // A single-row insert needs at most one master; with several, the user is warned and
        // nothing is inserted.
        if (ViewModels.retrieveMasterSelection(getViewModel()).length > 1) {
            JOptionPane.showMessageDialog(
                    this,
                    "Mehr als ein übergeordnetes Objekt ausgewählt.",
                    "Einfügen",
                    JOptionPane.WARNING_MESSAGE);
            return -1;
        }
        int row = getViewModel().insertRow();
        // A negative result means the model inserted no row and is passed on unchanged.
        if (row < 0) {
            return row;
        }

        ViewPanels.selectModelRowOf(this, row, true);
        ViewPanels.selectFirstColumnOf(this);

        return row;
    }

    /**
     * selects the given view row and scrolls it into view.
     *
     * @param row the row to be set
     */
    @Override
    public final void setRowSelection(int row) {
        ViewPanels.selectViewRowOf(this, row, true);
    }

    /**
     * Creates a DeepCopyDelete instance.<br>
     *
     * @return a DeepCopyDelete instance
     */
    protected DeepCopyDelete getDeepCopyDelete() {
        // Each call creates a new instance; the panel caches one in deepCopyDelete.
        return new DeepCopyDelete(getViewContext(), this, 0, myViewModel, getLinkDescs());
    }

    /**
     * inserts a new object that is a copy of the current object. (i.e. the object in the row with the current selection).
     * <p>
     * See {@link CopyParams#insertCopy(int)}.
     *
     * @return index of copied object or -1 if no object was copied (e. g. user canceled)
     */
    protected int doInsertCopy() {
        if (!stopEditing()) {
            return -1;
        }

        // -1 means no row is selected and nothing is copied.
        int selectedRow = ViewPanels.selectedModelRowOf(this);
        if (selectedRow == -1) {
            return -1;
        }
        try {
            int dstRow;
            // With the old cascade variant the copy row is created here on the event thread first,
            // and the dependent copy then runs in a background transaction; the new variant
            // creates the row itself, so dstRow stays -1.
            if (!myViewDesc.isNewCascade()) {
                dstRow = copyParamsSupplier.get().insertCopy(selectedRow);
                if (dstRow == -1) {
                    return -1;
                }
            } else {
                dstRow = -1;
            }

            // dstRow must be effectively final for the anonymous class, hence the separate
            // assignment above.
            int row = myViewDesc.isNewCascade()
                    ? doInsertCopyNew(selectedRow)
                    : SwingWorkers.doInBackground(new ViewContexts.TransactionalFunction<Cancellable, Integer>(
                    getViewContext()) {
                @Override
                public Integer applyInTransaction(Cancellable input) throws Exception {
                    return doInsertCopyOld(selectedRow, dstRow);
                }
            });

            getOptionalJTable().ifPresent((table) -> {
                table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(row), 0, true));
            });
            return row;
        } catch (Exception exc) {
            // Refreshes the model after a failed copy so half-created rows are not left shown; a
            // refresh failure is only logged so the original error is still reported.
            try {
                myViewModel.refresh();
            } catch (IOException ignored) {
                Loggers.logIgnoredThrowable(logger, ignored);
            }
            Global.err(getViewContext(), "Duplizieren fehlgeschlagen", exc);
            return -1;
        }

    }

    /**
     * Invoked by {@link #doInsertCopy()} for the old variant of the CascadeCopyParam.
     *
     * @param srcRow the source row for the copy
     * @param dstRow the destination row for the copy
     * @return the destination row for the copy
     * @throws java.io.IOException           I/O error while interacting with server
     * @throws UpdaterException a UpdaterException
     */
    private int doInsertCopyOld(int srcRow, int dstRow) throws IOException, UpdaterException {
        // Order matters: the copied row is stored before the relation handler copies its details,
        // and commit follows only after afterStore.
        beforeStore();
        doStore(false);

        if (cascadeCopy) {
            RelationHandler relationHandler = new RelationHandler();
            relationHandler.setEnvironment(this, srcRow, dstRow, linkDescs);
            // A true result means the detail copy failed; the already stored destination row is
            // removed again and -1 is returned without commit.
            if (relationHandler.insertCopy()) {
                // some error occured
                myViewModel.deleteRow(dstRow);
                return -1;
            } else {
                relationHandler.save(false);
            }
        }

        afterStore(srcRow, dstRow);
        commit();
        afterCommit();
        doConfirm();
        ViewPanels.selectViewRowOf(this, dstRow, true);

        return dstRow;
    }

    /**
     * Invoked by {@link #doInsertCopy()} for the new variant of the CascadeCopyParam.
     *
     * @param srcRow the source row for the copy
     * @return the destination row for the copy
     * @throws Exception if the copy fails
     */
    private int doInsertCopyNew(int srcRow) throws Exception {
        // Created lazily and then reused for later copies and deletes of this panel.
        if (deepCopyDelete == null) {
            deepCopyDelete = getDeepCopyDelete();
        }

        final int dstRow = deepCopyDelete.copySingle(srcRow);
        ViewPanels.selectViewRowOf(this, dstRow, true);
        return dstRow;
    }

    /**
     * <p>
     * Gives subclasses the opportunity to manipulate the execution of the before delete warning within {@link #doDelete(boolean)}.
     * </p>
     * <p>
     * The implementation in this class gives a flag whether a user warning should be displayed. Subclasses may override
     * each operation to manipulate the warning.
     * </p>
     *
     * @param usrWarning the {@link #doDelete(boolean)} flag whether to trigger a warning before deleting or not
     * @return never <code>null</code>, cancel if a user warning should be presented and the user cancels the warning,
     * otherwise a result depending on the value of given value
     * @see #doDelete(boolean)
     */
    protected DeleteWarningResult beforeDeleteWarningHook(boolean usrWarning) {
        return DeleteWarningResult.forUserWarinigFlag(usrWarning);
    }

    /**
     * Deletes all selected elemens. If cascadeDelete is not enabled, the method deletes
     * the selected rows from the view model. Otherwise the {@link RelationHandler}
     * deletes all selected elements, including the details for every element.
     * <p>
     * Afterwards executes user hook {@link #afterDeleteHook(int)}
     *
     * @param usrWarning Whether to issue an user warning
     * @return 0 if the delete was done or -1 if the delete did not happen
     * @see #afterDeleteHook(int)
     */
    protected int doDelete(boolean usrWarning) {
        if (stopEditing() && !ViewPanels.isSelectionEmpty(this)) {

            DeleteWarningResult warningResult = beforeDeleteWarningHook(usrWarning);
            // The hook may cancel before any dialog is shown; the other two results only decide
            // whether the variant asks the user.
            if (warningResult == DeleteWarningResult.CANCEL) {
                return -1;
            }

            // Listeners are disabled for the whole delete and re-enabled in finally, also when the
            // delete variant throws.
            ViewModel model = getViewModel();
            if (model != null) {
                model.disableListeners(true);
            }
            try {
                boolean userWarningForDelete = warningResult == DeleteWarningResult.DELETE_WITH_USER_WARNING;
                int deletResult = myViewDesc.isNewCascade()
                        ? doDeleteNewCascadeVariant(userWarningForDelete)
                        : doDeleteOldCascadeVariant(userWarningForDelete);

                // Called with -1 as well, so the hook runs on user cancel and on failure too.
                afterDeleteHook(deletResult);

                return deletResult;
            } finally {
                if (model != null) {
                    model.disableListeners(false);
                }
            }
        }

        return -1;
    }

    /**
     * Invoked by {@link #doDelete(boolean)} after the delete operation
     *
     * @param deletResult the result of the delete, 0 if it worked, -1 otherwise
     */
    protected void afterDeleteHook(int deletResult) {
    }

    /**
     * Invoked by {@link #doDelete(boolean)} for the new variant of the CascadeDeleteParam
     *
     * @param usrWarning Whether to issue an user warning, passed from {@link #doDelete(boolean)} argument
     * @return The result of the new xcnf deletion algorithm,
     * 0 if everything went smooth, -1 if something went wrong
     */
    private int doDeleteNewCascadeVariant(final boolean usrWarning) {
        if (usrWarning) {
            String dText = getDelWarning(ViewPanels.getSelectedRowCount(this));
            int answer = JOptionPane.showConfirmDialog(getComponent(),
                    dText,
                    "Löschen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            // Any answer other than No or closing the dialog counts as confirmation.
            if (answer == JOptionPane.NO_OPTION || answer == JOptionPane.CLOSED_OPTION) {
                return -1;
            }
        }

        // The selection is captured on the event thread before the background delete starts.
        final int[] selectedRows = ViewPanels.selectedModelRowsOf(this);

        if (deepCopyDelete == null) {
            deepCopyDelete = getDeepCopyDelete();
        }

        try {
            SwingWorkers.doInBackgroundCancellable(ViewContexts.newCancellableTransactionalFunctionOf(
                    getViewContext(), (dataSource, cancellable) -> deepCopyDelete.delete(myViewModel, selectedRows)));

            return 0;
        } catch (CancellationException cancelled) {
            Loggers.logHandledThrowable(logger, cancelled);
            return -1;
        } catch (Exception failure) {
            Global.err(getViewContext(), "can't delete selected rows", failure);
            return -1;
        }
    }

    /**
     * Invoked by {@link #doDelete(boolean)} for the old variant of the CascadeDeleteParam
     *
     * @param usrWarning Whether to issue an user warning, passed from {@link #doDelete(boolean)} argument
     * @return -1 if the user canceled or a database error was handled, otherwise 0
     */
    @Deprecated(since = "11.0", forRemoval = true)
    private int doDeleteOldCascadeVariant(boolean usrWarning) {
        if (usrWarning) {

            Object[] options = {Labels.deleteLabel(), Labels.cancelLabel()};
            String title = Labels.deleteLabel();
            String message = getDelWarning(ViewPanels.getSelectedRowCount(this));
            int answer = JOptionPane.showOptionDialog(getComponent(),
                    message,
                    title,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);

            if (answer == JOptionPane.NO_OPTION || answer == JOptionPane.CLOSED_OPTION) {
                return -1;
            }
        }

        final int[] selectedRows = ViewPanels.selectedModelRowsOf(this);
        // The cascading transaction is needed only when a selected row is already stored; rows
        // that are all new are just removed from the model.
        if (cascadeDelete && anyNonNew(selectedRows)) { // at least one selected row is already stored
            try {
                SwingWorkers.doInBackground(new ViewContexts.TransactionalFunction<Cancellable, Void>(
                        getViewContext()) {
                    @Override
                    public Void applyInTransaction(final Cancellable cancellable) throws Exception {
                        // The commit selection is saved before the rows are deleted so it can be
                        // restored once the commit succeeds.
                        int[] saveSel = saveCommitSel();
                        RelationHandler relationHandler = new RelationHandler();

                        for (int selectedRow : selectedRows) {
                            // Checked before each row, so a cancel stops between rows and the
                            // exception rolls back the transaction.
                            if (cancellable.isCancelled()) {
                                throw new InterruptedException();
                            }
                            relationHandler.setEnvironment(SimpleViewPanel.this, selectedRow, -1, linkDescs);
                            relationHandler.delete(hasRefresh());
                            relationHandler.save(false);
                        }

                        // Model rows are removed only after all relation deletes were saved.
                        getViewModel().deleteRows(selectedRows);
                        getOptionalJTable().ifPresent(JTable::clearSelection);
                        doOnCommit(Updater.nop());
                        doOnCommitSucceeded(saveSel);
                        return null;
                    }
                });

            } catch (ExecutionException executionFailure) {
                // Database errors anywhere in the cause chain get their own handling and -1; other
                // failures are reported but the method still returns 0.
                Optional<DbiException> causedByDbiException = Throwables.getCausalCause(executionFailure,
                        DbiException.class);
                if (causedByDbiException.isPresent()) {
                    handleDbiException(causedByDbiException.get());
                    return -1;
                }
                Global.err(getViewContext(), "can't save changes", executionFailure.getCause());
            }

        } else {
            getViewModel().deleteRows(selectedRows);
        }

        return 0;
    }

    private String getDelWarning(int length) {
        final XTabbedPane xtp = getHorizontalTabbedPane();
        if (xtp != null) {
            String objekt = length == 1
                    ? "<html>Soll wirklich das ausgewählte Objekt<br>"
                    : "<html>Sollen wirklich die " + length + " ausgewählten Objekte<br>";
            String title = getTitle();
            String res = xtp.currentLink();

            final ViewPanel panel = xtp.getCurrentPanel();
            // The detail-view wording is skipped when the current child panel is not a table view,
            // unless that panel has more than one row.
            boolean skip = panel != null && !panel.getViewDesc().isViewTable();
            if (panel != null && panel.getViewModel().getRowCount() > 1) {
                skip = false;
            }
            if (res != null && !skip) {
                // An empty link name gives the plain word, a non-empty one is quoted in
                // parentheses.
                String ansicht = res.isEmpty() ? "Ansicht" : "Ansicht ('" + res + "')";
                return objekt + "in der übergeordneten Ansicht <b>'" + title
                        + "'</b>gelöscht werden<br>und nicht in der untergeordneten " + ansicht + " ?</html>";
            }
        }

        // Fallback text, for example 3 rows gives "3 ausgewählte Objekte in '<title>'" followed by
        // the delete label.
        return (length == 1 ? "Ausgewähltes Objekt" : Integer.toString(length) + " ausgewählte Objekte") + " in '"
                + getTitle() + "'" + Labels.deleteViewLabel();
    }

    private String getTitle() {
        // The title comes from the enclosing frame first, then the dialog, then the view
        // description.
        if (parentFrame != null) {
            return parentFrame.getTitle();
        } else if (parentDialog != null) {
            return parentDialog.getTitle();
        } else {
            return ViewDescs.getViewTitle(getViewContext(), myViewDesc);
        }
    }

    private boolean anyNonNew(int[] selectedRows) {
        IntPredicate isNewCheck = myViewModel::isNew;
        // True if at least one selected row is not new, meaning it is already stored; an empty
        // selection gives false.
        return Arrays.stream(selectedRows).anyMatch(isNewCheck.negate());
    }

    protected boolean hasRefresh() {
        return false;
    }

    /**
     * Invokes {@link #doCommit(Updater)} with an empty update operation.
     *
     * @throws SimpleViewPanel.CommitCanceledException when commit is canceled
     */
    @Override
    public final void doCommit() throws CommitCanceledException {
        doCommit(Updater.nop());
    }
}
