package xcnf.core.view.panel;

import com.google.common.base.MoreObjects;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.UserErrorException;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.keylist.ExpertLevel;
import xcnf.core.swing.CtrlButton;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.swing.dialog.AreaDialog;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.FunctionThatThrows;
import xcnf.core.util.Loggers;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.event.ViewModelListener;

public class SimpleViewPanel extends JPanel
        implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    /**
     * Logger for logging panel actions and errors.
     **/
    private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

    private final class RefreshAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public RefreshAction() {
            super(Labels.refreshLabel());
            putValue(SHORT_DESCRIPTION, Labels.refreshTooltip());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // The selection is saved before the refresh and restored after it, because reloading
            // the model drops the table selection. With Ctrl held, only the selected rows are
            // refreshed instead of the whole view.
            saveSelection();
            if ((event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
                refreshSelected();
            } else {
                doRefresh(true);
            }
            restoreSelection();
            getOptionalJTable().ifPresent(JTable::requestFocusInWindow);
        }

    }

    private final class TableKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent event) {
            // A setting can turn off the copy-cell shortcut completely. In that case no key in the
            // table is handled here.
            if (!XCNFSettings.getInstance().isDisableCopyCellShortcut()) {
                copyCell(event);
            }
        }

    }

    private JInternalFrame parentFrame;
    private ViewModel myViewModel;

    /**
     * Result of a history run: the number of processed rows and an optional history number, which
     * is null when none was produced.
     */
    record HistoryResult(int processedRows, Long histNr) {
    }

    private final class ExpertAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final ExpertLevel.Level expertLevel;

        public ExpertAction(final ExpertLevel.Level _level) {
            super(_level.getLabel());
            expertLevel = _level;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // The expert level is changed only when the current edit can be stopped, since a level
            // change can alter which columns are shown.
            if (!EditorControl.stopEditing()) {
                return;
            }
            getViewDesc().setExpertLevel(expertLevel.getBitMask());
            // When the item sits in a submenu, the submenu's text is updated to the level now
            // stored in the view description. Reading it back from the bit mask shows the
            // effective level.
            if (event.getSource() instanceof JMenuItem menuItem && menuItem.getParent() instanceof JPopupMenu parentMenu
                    && parentMenu.getInvoker() instanceof JMenu menuInvoker) {
                ViewPanels.setMenuText(menuInvoker,
                        ExpertLevel.Level.forBitMask(getViewDesc().getExpertLevel()));
            }
        }

    }

    private final class MultipleEditAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public MultipleEditAction() {
            super(Labels.multipleEditLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doMultipleEdit();
        }

    }

    private final class SaveAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public SaveAction() {
            super(Labels.saveLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // A cell editor that cannot stop holds invalid input. Nothing is committed in that
            // case, and the user is told to correct the entry.
            if (!EditorControl.stopEditing()) {
                JOptionPane.showMessageDialog(getComponent(),
                        "Die Daten konnten nicht gespeichert werden!\n"
                                + "Bitte Eingabe korrigieren.",
                        "Daten nicht gespeichert", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Focus is moved to the table, or up the focus cycle when there is none, before the
            // commit starts.
            getOptionalJTable().ifPresentOrElse(JComponent::requestFocusInWindow, SimpleViewPanel.this::transferFocusUpCycle);
            try {
                doCommitOnTopPanel();
            } catch (CommitCanceledException exc) {
                // Cancelling the commit is a normal user choice, so the exception is only logged
                // as ignored.
                Loggers.logIgnoredThrowable(logger, exc);
            }
        }

    }

    private final class CloseAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public CloseAction() {
            super("Schlie\u00dfen");
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            try {
                // A vetoed close is logged and ignored, and the frame stays open.
                parentFrame.setClosed(true);
            } catch (final PropertyVetoException ignored) {
                Loggers.logIgnoredThrowable(logger, ignored);
            }
        }

    }

    /**
     * Commits the top panel when there is one, so saving from a nested panel saves the outermost
     * view; falls back to this panel when getTopPanel returns null.
     */
    private void doCommitOnTopPanel() {
        ViewPanel panel = getTopPanel();
        doCommitOnPanel(panel == null ? this : panel);
    }

    private static void doCommitOnPanel(final ViewPanel panelToSave) {
        panelToSave.doCommit();
    }

    /**
     * Its constructors are private, so only this panel can raise it. Callers of the commit path
     * may catch it to treat a cancelled commit as no error.
     */
    public static final class CommitCanceledException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private CommitCanceledException(final String message) {
            super(message);
        }

        private CommitCanceledException(final Throwable cause) {
            super(cause);
        }

    }

    private final class ShowAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent evt) {
            doName();
        }

    }

    private final class LinkButtonAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final LinkDesc detailLinkDesc;

        public LinkButtonAction(final LinkDesc _detailLinkDesc) {
            super(_detailLinkDesc.getButtonLabel());
            if (_detailLinkDesc.getToolTip() != null) {
                putValue(SHORT_DESCRIPTION, _detailLinkDesc.getToolTip());
            }
            detailLinkDesc = _detailLinkDesc;
            // The link button starts enabled only when the view is editable.
            final boolean accessDenied = !getViewDesc().isEditable();
            setEnabled(!accessDenied);
        }

        @Override
        public void setEnabled(final boolean newValue) {
            // The suppliers keep the enable/disable text and toString from being evaluated unless
            // trace logging is on.
            logger.atTrace().setMessage("About to {} {}.").addArgument(() -> newValue ? "enable" : "disable").addArgument(this).log();
            super.setEnabled(newValue);
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // A double click on a CtrlButton is ignored here, so one double click does not open
            // the dialog twice. The control key state is taken only from a CtrlButton; other
            // sources always pass false.
            boolean controlDown = false;
            if (event.getSource() instanceof CtrlButton button) {
                if (button.isDoubleClick()) {
                    return;
                }
                controlDown = button.isControlDown();
            }
            openDialog(detailLinkDesc, controlDown);
        }

        void openDialog(final LinkDesc _detailLinkDesc, final boolean controlDown) {
            // The link type decides which dialog opens. Any type not listed falls through to the
            // generic detail button handling with a null third argument.
            switch (_detailLinkDesc.getLinkType()) {
                case 0 ->
                    openCustomLinkDialog(_detailLinkDesc);
                case 6, 8, 10 ->
                    openLinkDialog(_detailLinkDesc);
                default ->
                    detailButtonAction(_detailLinkDesc, controlDown, null);
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("name", getValue(NAME)).toString();
        }

    }

    private final class HistoryAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public HistoryAction() {
            super(Labels.historyLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (!EditorControl.stopEditing()) {
                return;
            }
            // The remark is asked for before the background task starts, so the dialog runs on the
            // event thread.
            final String remark = AreaDialog.open(getComponent(), "Historie Bemerkung");
            try {
                SwingWorkers.doInBackgroundVerboseCancellable(
                        new HistoryActionTask(remark),
                        JDialogs.newVerboseCancellableProgressDialogFactory(getViewContext(), getTitle() + " Historisierung"));
            } catch (final CancellationException cancellationException) {
                // A cancelled history run is expected and only logged. Execution failures are
                // logged as handled, and no dialog is raised from here.
                Loggers.logIgnoredThrowable(logger, cancellationException);
            } catch (final ExecutionException executionException) {
                Loggers.logHandledThrowable(logger, executionException);
            }
        }

        private final class HistoryActionTask implements FunctionThatThrows<ProgressTracker, Void, IOException> {

            private final String remark;

            protected HistoryActionTask(final String remark) {
                this.remark = remark;
            }

            @Override
            public Void applyThrows(final ProgressTracker progressTracker) throws IOException {
                final HistoryResult result = doHistoryInternal(remark);
                final int processedRows = result.processedRows();
                // A message is shown only when rows were processed, with the German plural ending
                // added for more than one. For example, 1 gives "1 Objekt historisiert." and 3
                // gives "3 Objekte historisiert."
                if (processedRows > 0) {
                    final String msg = processedRows + " Objekt" + (processedRows > 1 ? "e" : "") + " historisiert.";
                    progressTracker.info(msg);
                }
                // A history number is reported only when the result carries one. The leading %n
                // puts it on its own line.
                if (result.histNr() != null) {
                    progressTracker.info("%nHistorie-Nr. %d".formatted(result.histNr()));
                }
                return null;
            }

        }

    }

    private final class DeleteAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public DeleteAction() {
            super(Labels.deleteLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (!EditorControl.stopEditing()) {
                return;
            }
            // When the delete comes from the panel itself, the panel must currently have the
            // action key. The false argument is the delete variant of that check; the insert
            // actions pass true.
            if (actionWasTriggereFromPanel(event) && !isActionKeyPanel(false)) {
                return;
            }
            // The first selected view row is read before the delete, because afterwards the index
            // may point to a different row or past the end.
            final int firstSelectedViewRowIndex = ViewPanels.selectedViewRowOf(SimpleViewPanel.this);
            saveSelection();
            final int deleted = doDelete(true);
            // A result of -1, or a view that keeps deleted rows visible, leaves the rows in place,
            // so the old selection is restored. Otherwise the row above the first deleted one is
            // selected. For example, deleting rows 3 to 5 selects row 2. Deleting from row 0
            // selects the new first row, or clears the selection when the table is empty.
            if (deleted == -1 || getViewModel().isShowDeletedRows()) {
                restoreSelection();
            } else if (firstSelectedViewRowIndex > 0) {
                ViewPanels.selectViewRowOf(SimpleViewPanel.this, firstSelectedViewRowIndex - 1, false);
            } else {
                if (!ViewPanels.selectFirstRowOf(SimpleViewPanel.this)) {
                    getOptionalJTable().ifPresent(JTable::clearSelection);
                }
            }
        }

    }

    private final class ValidateAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ValidateAction() {
            super(Labels.validateLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doValidate();
        }

    }

    private final class ValidateFullAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ValidateFullAction() {
            super(Labels.validateFullLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doValidateFull();
        }

    }

    private final class HelpAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final URI helpUri;

        public HelpAction(final URI _uri) {
            super("Hilfe");
            helpUri = _uri;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            try {
                Desktop.getDesktop().browse(helpUri);
            } catch (final IOException exc) {
                Global.err(getViewContext(), "Die URI '" + helpUri + "' kann nicht im Browser angezeigt werden.", exc);
            }
        }

    }

    private final class InsertAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public InsertAction() {
            super(Labels.insertLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (actionWasTriggereFromPanel(event) && !isActionKeyPanel(true)) {
                return;
            }
            creatorInsert((event.getModifiers() & InputEvent.CTRL_MASK) != 0);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("Name", getValue("Name")).add("viewName", getViewName()).toString();
        }

    }

    private final class InsertCopyAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public InsertCopyAction() {
            super(Labels.insertCopyLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            if (actionWasTriggereFromPanel(event) && !isActionKeyPanel(true)) {
                return;
            }
            doInsertCopy();
        }

    }

    /**
     * Holds row contents, new-row flags and selected row indices, so a selection can be restored
     * after the model reloads. The empty selection has all three parts null.
     */
    protected record SavedSelection(Object[][] saveStore, boolean[] saveNew, int[] selectedRows) {

        public static SavedSelection emptySelection() {
            return new SavedSelection(null, null, null);
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            final SavedSelection otherSelection = (SavedSelection) other;
            // Arrays are compared by content, which records do not do on their own. For saveStore
            // this is element-wise on the outer array only.
            return Arrays.equals(saveStore(), otherSelection.saveStore())
                    && Arrays.equals(saveNew(), otherSelection.saveNew())
                    && Arrays.equals(selectedRows(), otherSelection.selectedRows());
        }

        @Override
        public int hashCode() {
            // Consistent with equals: each array contributes its content hash, and null arrays
            // hash to 0.
            return 31 * Arrays.hashCode(saveStore) +
                    Arrays.hashCode(saveNew) +
                    Arrays.hashCode(selectedRows);
        }

        @Override
        public final String toString() {
            return "savStore: " + Arrays.deepToString(saveStore) +
                    ", saveNew: " + Arrays.toString(saveNew) +
                    ", selectedRows:" + Arrays.toString(selectedRows);
        }

    }

    private final class CopyAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public CopyAction() {
            super(Labels.copyLabel());
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // The default Swing copy action copies from the component given as the event source.
            // Building the event with the table as source makes the copy always act on the table,
            // wherever the action was fired from.
            final Action copyAction = TransferHandler.getCopyAction(); // default
            copyAction.actionPerformed(new ActionEvent(
                    getCnfTable(),
                    ActionEvent.ACTION_PERFORMED,
                    (String) copyAction.getValue(NAME),
                    EventQueue.getMostRecentEventTime(),
                    0));
        }

    }

    private final class PasteAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public PasteAction() {
            super(Labels.pasteLabel());
            // Ctrl+V is bound as accelerator. The Ctrl flag of the event is passed on to doPaste
            // as its last argument.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            final boolean ctrl = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
            doPaste(Global.cbList, false, false, ctrl);
        }

    }

    private final class SelectAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public SelectAction() {
            super(getSelectActionName());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doSelect();
        }

    }

    private final class XlsxAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private final String sheetName;

        public XlsxAction(final String _sheetName) {
            super("Excel-Export (*.xlsx)");
            sheetName = _sheetName;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            try {
                final boolean ctrl = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
                SimpleViewPanel.this.doExcel(ctrl, sheetName);
            } catch (IOException | UserErrorException | SQLException exc) {
                Global.err(getViewContext(), "Der Excel-Export ist fehlgeschlagen", exc);
            }
        }

    }

    private final class ImportAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ImportAction() {
            super(Labels.importLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            final boolean ctrl = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
            doImport(ctrl);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("Name", getValue("Name")).add("viewName", getViewName()).toString();
        }

    }

    private final class TabbedPaneListener implements ChangeListener {

        private boolean changing;

        @Override
        public void stateChanged(final ChangeEvent event) {
            // Re-entry guard: the steps below can fire further change events on the same pane, and
            // those nested calls must not run the sync again.
            if (changing) {
                return;
            }

            // A negative index means no tab is selected, as during tab removal or pane rebuild, so
            // there is nothing to sync to.
            if (((JTabbedPane) getHorizontalTabbedPane().getTabbedPane().orElseThrow()).getSelectedIndex() < 0) {
                return;
            }

            // The flag is always cleared in the finally block, even when the method leaves early
            // because editing could not be stopped.
            changing = true;
            try {
                final boolean enabled = !ViewPanels.isSelectionEmpty(SimpleViewPanel.this);
                setActionsEnabled(enabled, StdFunc.ActionType.DELETE);
                notifySetSelected();
                // If the open cell editor refuses to stop because its value is invalid, the mask
                // pane is not refilled for the new tab. The delete action state and selection
                // notification have already been updated by then.
                if (!EditorControl.stopEditing()) {
                    return;
                }
                EditorControl.notifyListeners(false);
                fillMaskPane(MaskPane.FillReason.TAB_CHANGED);
            } finally {
                changing = false;
            }
        }

    }

    private final class UpAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public UpAction() {
            super(Labels.upLabel(), XCNFSettings.getInstance().getUpIcon());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            SimpleViewPanel.this.doUp(event);
        }

    }

    private final class DownAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public DownAction() {
            super(Labels.downLabel(), XCNFSettings.getInstance().getDownIcon());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            SimpleViewPanel.this.doDown(event);
        }

    }

    private final class SortAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public SortAction() {
            super(Labels.orderByLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            final boolean diff = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
            doOrderBy(diff);
        }

    }

    private final class ExportAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ExportAction() {
            super(Labels.exportLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            // Unsaved changes are checked first, and choosing Cancel stops the export. The
            // selection is kept across the export.
            if (checkForSave(true) == Viewlet.SaveType.CANCEL) {
                return;
            }
            saveSelection();
            doExport();
            restoreSelection();
        }

    }

    private final class ExpandReduceAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent event) {
            saveSelection();
            // The action toggles between the expanded and reduced model states, keeping the
            // selection across the switch.
            if (myViewModel.isExpanded()) {
                doReduce();
            } else {
                doExpand();
            }
            restoreSelection();
        }

    }

    private final class SaveLayoutAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public SaveLayoutAction() {
            super(Labels.saveLayoutLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doSaveLayout();
        }

    }

    private final class ConfigSelectAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ConfigSelectAction() {
            super(Labels.configSelectLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doConfigSelect();
        }

    }

    private final class ConfigMaskAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ConfigMaskAction() {
            super(Labels.configMaskLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doConfigMask();
        }

    }

    private final class ConfigFilterAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ConfigFilterAction() {
            super(Labels.configFilterLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            doConfigFilter();
        }

    }

    public static record Source(ViewModel detail, ViewModel master, int[] masterRows) {

        /**
         * When the view has no master model, masterRows is null. Otherwise it holds the row
         * indices of the master model taken from the satellite.
         */
        public static Source of(final ViewPanel source) {
            final ViewModel viewModel = source.getViewModel();
            final ViewModel masteModel = viewModel.getMasterBaseModel();
            return new Source(viewModel,
                    masteModel,
                    masteModel == null ? null : viewModel.getSatellite().getBaseRowIndizes());
        }

        @Override
        public int hashCode() {
            return Objects.hash(detail, master, masterRows);
        }

        @Override
        public boolean equals(final Object obj) {
            // The master rows are compared by content with Arrays.equals; the models are compared
            // with their own equals.
            if (obj instanceof Source(ViewModel thatDetail, ViewModel thatMaster, int[] thatMasterRows)) {
                return Objects.equals(this.detail, thatDetail)
                        && Objects.equals(this.master, thatMaster)
                        && Arrays.equals(this.masterRows, thatMasterRows);
            }
            return false;
        }

        @Override
        public String toString() {
            // Only the detail model is printed, to keep log lines short.
            return MoreObjects.toStringHelper(this).add("detail", detail).toString();
        }

    }

}
