package xcnf.core.view.panel;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

import jiconfont.IconCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.Cancellable;
import xcnf.core.swing.JTables;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.util.FunctionThatThrows;
import xcnf.core.util.Loggers;
import xcnf.core.util.Strings;
import xcnf.core.util.Utilities;
import xcnf.core.view.CopyDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.dialog.MultipleEditDialog;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.query.Condition;
import xcnf.core.view.table.ViewTable;

public class SimpleViewPanel extends JPanel implements ViewPanel,
        TableModelListener, ViewModelListener, ListSelectionListener,
        AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

    private static final Map<StdFunc.ActionType, IconCode> BUTTON_ICONS;

    protected static final class ValueDesc {

        /**
         * -1 means no row was found yet.
         */
        int invalidRow = -1, warningRow = -1;

        int errorCount, warningCount;

    }

    private JInternalFrame parentFrame;

    private JDialog parentDialog;

    private ViewModel myViewModel;

    private ViewTable cnfDataTable;

    private final Supplier<Optional<CopyDesc>> optionalCopyDescSupllier
            = Suppliers.memoize(this::makeOptionalCopyDesc);

    private ViewDesc myViewDesc;

    protected JScrollPane scrollPane;

    private final JLabel modifiedLabel = new JLabel();

    protected JSplitPane splitPane;

    protected CnfView myCnfView;

    private Point point;

    protected SavedSelection savedSelection = SavedSelection.emptySelection();

    private DeepCopyDelete deepCopyDelete;

    private final List<ViewPanel> additionalLinkedPanels = new ArrayList<>();

    @Override
    public final void restoreSelection() {
        restoreSelection(true);
    }

    private int getBaseRowSelection() {
        var saveStore = savedSelection.saveStore();
        // Only the first saved row is used; with nothing saved, nothing is selected and -1 is
        // returned.
        if (saveStore == null || saveStore[0] == null) {
            return -1;
        }
        var saveNew = savedSelection.saveNew();
        var baseModel = myViewModel.getBaseModel();
        var keyIndex = ViewModels.getKeyIndizesOrElse(myViewModel, () -> new int[0]);
        var rows = baseModel.getRowCount();
        for (var i = 0; i < rows; i++) {
            var isRowNew = baseModel.isNew(i);
            var breaked = false;
            for (var k = 0; k < keyIndex.length; k++) {
                var value = baseModel.getValueAt(i, keyIndex[k]);
                // A row matches only if every key column equals the saved key and the row's
                // new-state equals the saved one. With no key columns the inner loop never runs,
                // so the first row matches.
                if (!Objects.equals(value, saveStore[0][k]) || isRowNew != saveNew[0]) {
                    breaked = true;
                    break;
                }
            }
            if (!breaked) {
                // Selecting here is a side effect of the lookup; the returned value is the base
                // model row index.
                ViewPanels.selectModelRowOf(this, i);
                return i;
            }
        }
        return -1;
    }

    protected void refresh(boolean configure, boolean layout, Condition whereTerm) {
        if (logger.isTraceEnabled()) {
            logger.trace("{}.refresh(configure: {}, layout: {}, whereTerm: {})",
                    this, configure, layout, whereTerm);
        }
        try {
            // A refresh drops the deep-copy/delete state and all linked panels before the model
            // reloads, so neither keeps pointing at rows that no longer exist.
            deepCopyDelete = null;
            additionalLinkedPanels.clear();
            myViewModel.refresh(whereTerm);
            if (configure && cnfDataTable != null) {
                cnfDataTable.configure();
            }
            if (layout && cnfDataTable != null) {
                layoutDataTable();
            }
            updateButtonAndActionStatus();
        } catch (IOException exc) {
            // IOException is wrapped unchecked so the refresh overloads need not declare it.
            throw new UndeclaredThrowableException(exc, exc.getMessage());
        }
    }

    @Override
    public final void doSaveLayout() {
        try {
            // Saving runs in a cancellable background worker; a cancellation is only logged, while
            // other failures are shown to the user.
            SwingWorkers.doInBackgroundCancellable((FunctionThatThrows<Cancellable, Void, Exception>) cancellable -> {
                layoutToViewDesc();
                myViewDesc.save(getViewContext(), isInner());
                myViewDesc.internalSaveLayout();
                saveLayoutTabbedPane();
                return null;
            }, ViewPanels.getOwnerOf(this), ViewPanels.getViewTitle(this));
        } catch (CancellationException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
        } catch (ExecutionException exc) {
            Global.err(getViewContext(), "Layout konnte nicht gespeichert werden.", exc);
        }
        // Focus goes back to the table whether the save succeeded, failed or was cancelled.
        getOptionalJTable().ifPresent(JComponent::requestFocus);
    }

    /**
     * The layout is saved as dimensions along the split axis. In a horizontal split, YTop holds
     * the table width, YBottom the tabbed-pane width and XWidth its height; otherwise height and
     * width swap roles.
     */
    private void layoutToViewDesc() {
        var desktopPane = XcnfInternalFrame.getDesktop();
        var frame = desktopPane.getSelectedFrame();
        // While the selected frame is maximized, the actual sizes are not stored as the saved
        // size, and the frame position is left unchanged.
        var isMax = frame != null && frame.isMaximum();
        if (myViewDesc.isHorizontalSplit()) {
            int maskWidth;
            maskWidth = getHorizontalTabbedPane() != null
                    ? getHorizontalTabbedPane().getComponent().getWidth()
                    : myViewDesc.getYBottom();
            var diff = maskWidth - myViewDesc.getYBottom();
            if (scrollPane != null && !isMax) {
                myViewDesc.setYTop(scrollPane.getWidth());
            }
            if (getHorizontalTabbedPane() != null) {
                myViewDesc.setYBottom(maskWidth);
                if (!isMax) {
                    myViewDesc.setXWidth(getHorizontalTabbedPane().getComponent().getHeight());
                } else {
                    if (scrollPane != null) {
                        var oldTableWidth = myViewDesc.getYTop();
                        // When maximized, the table size is shrunk by however much the tabbed pane
                        // grew. Example: saved table 400, saved pane 300, pane now 450 gives a
                        // diff of 150, so the new table size is 250.
                        var newTableWidth = oldTableWidth - diff;
                        // Results below 11 pixels fall back to the current scroll pane size, so
                        // the table cannot collapse to nothing.
                        if (newTableWidth < 11) {
                            newTableWidth = scrollPane.getWidth();
                        }
                        var newValue = newTableWidth;
                        myViewDesc.setYTop(newValue);
                    }
                }
            } else {
                if (scrollPane != null && !isMax) {
                    myViewDesc.setXWidth(scrollPane.getHeight());
                }
            }
        } else {
            int maskHeight;
            maskHeight = getHorizontalTabbedPane() != null
                    ? getHorizontalTabbedPane().getComponent().getHeight()
                    : myViewDesc.getYBottom();
            var diff = maskHeight - myViewDesc.getYBottom();
            if (scrollPane != null && !isMax) {
                myViewDesc.setYTop(scrollPane.getHeight());
            }
            if (getHorizontalTabbedPane() != null) {
                myViewDesc.setYBottom(maskHeight);
                if (!isMax) {
                    myViewDesc.setXWidth(getHorizontalTabbedPane().getComponent().getWidth());
                } else {
                    if (scrollPane != null) {
                        var oldTableHeight = myViewDesc.getYTop();
                        var newTableHeight = oldTableHeight - diff;
                        if (newTableHeight < 11) {
                            newTableHeight = scrollPane.getHeight();
                        }
                        var newValue = newTableHeight;
                        myViewDesc.setYTop(newValue);
                    }
                }
            } else {
                if (scrollPane != null && !isMax) {
                    myViewDesc.setXWidth(scrollPane.getWidth());
                }
            }
        }
        if (parentFrame != null && !isMax) {
            // The Point is reused as the target of getLocation, which avoids creating a new one on
            // each save.
            point = parentFrame.getLocation(point);
            myViewDesc.setXPos(point.x);
            myViewDesc.setYPos(point.y);
        }
        if (parentDialog != null && !isMax) {
            point = parentDialog.getLocation(point);
            myViewDesc.setXPos(point.x);
            myViewDesc.setYPos(point.y);
        }
        saveColumnLayout();
        saveColumnConfig();
    }

    private void doDeleteLayout() throws Exception {
        ViewContexts.applyInTransaction(getViewContext(), dataSource -> {
            ViewDesc.deleteViewLayout(getViewContext(), myViewDesc);
            return null;
        });
    }

    private void doLoadLayout(String layoutId) {
        ViewDesc.loadViewLayout(getViewContext(), myViewDesc, getViewName(), layoutId, false);
        var columnDescs = myViewModel.getAllColumnDescs();
        // Every column is first marked absent, so only the columns listed in the loaded layout end
        // up shown.
        Stream.of(columnDescs).forEach(columnDesc -> columnDesc.setColumnPresent(false));
        ColumnDescs.loadLayout(columnDescs, myViewDesc, getViewModel());
        var scrollable = myViewDesc.isScrollable();
        // Scrollable is stored inverted and buttons set to -1 before configureTable; it gets the
        // real values as arguments, and the stored ones differ from them, so the table appears to
        // need rebuilding.
        myViewDesc.setScrollable(!scrollable);
        var buttons = myViewDesc.getButtons();
        myViewDesc.setButtons(-1);
        if (splitPane != null) {
            splitPane.resetToPreferredSizes();
        }
        configureTable(false, scrollable, buttons);
        configFilter();
        // Packing is done on the root panel's frame or dialog, because a nested panel may have no
        // window of its own.
        var rootViewPanel = ViewPanelHelper.getRootViewPanel(this);
        if (rootViewPanel.getParentFrame() != null) {
            var viewFrame = rootViewPanel.getParentFrame();
            viewFrame.pack();
            viewFrame.repaint();
        } else {
            if (rootViewPanel.getParentDialog() != null) {
                var viewDialog = rootViewPanel.getParentDialog();
                viewDialog.pack();
                viewDialog.repaint();
            }
        }
    }

    @Override
    public final void saveColumnLayout() {
        if (cnfDataTable == null) {
            return;
        }
        var viewModel = cnfDataTable.getModel();
        // cnfDataTable was checked just above, so a JTable is expected here; orElseThrow fails
        // fast if it is missing.
        var table = getOptionalJTable().orElseThrow();
        var columns = table.getColumnCount();
        for (var k = 0; k < columns; k++) {
            // Columns are matched by their visible name, and columns with no descriptor keep their
            // stored width.
            var columnDesc = ViewModels.findColumnDesc(viewModel, table.getColumnName(k));
            if (columnDesc != null) {
                var tableColumn = table.getColumn(table.getColumnName(k));
                columnDesc.setColumnWidth(tableColumn.getWidth());
            }
        }
    }

    @Override
    public final void saveColumnConfig() {
        var viewModel = getViewModel();
        var allColumnDescs = viewModel.getAllColumnDescs();
        myViewDesc.setColumnLayout(ColumnDescs.getColumnLayout(allColumnDescs, viewModel));
        myViewDesc.setFilterLayout(ColumnDescs.getFilterLayout(allColumnDescs));
    }

    final Optional<Icon> getIcon(StdFunc.ActionType actionType, int iconSize, Color iconColor) {
        if (actionType == StdFunc.ActionType.EXPAND_REDUCE) {
            return Optional.ofNullable(myViewModel.isExpanded()
                    ? XCNFSettings.getInstance().getLeftIcon()
                    : XCNFSettings.getInstance().getRightIcon());
        }
        var iconCode = BUTTON_ICONS.get(actionType);
        if (iconCode == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(Labels.buildIcon(iconCode, iconSize, iconColor));
    }

    private boolean doValidateFull() {
        // If editing cannot be stopped, validation counts as passed (true), so the caller is not
        // blocked. The same holds in doValidate.
        return !stopEditing() || checkFull(new ValueDesc());
    }

    private boolean doValidate() {
        if (!stopEditing()) {
            return true;
        }
        var valDesc = new ValueDesc();
        var selected = ViewPanels.selectedModelRowsOf(this);
        return checkErrors(valDesc, selected) && checkWarnings(valDesc, true);
    }

    private void saveLayoutTabbedPane() {
        if (getHorizontalTabbedPane() != null) {
            getHorizontalTabbedPane().saveLayout();
        }
    }

    /**
     * The method returns true when a violation was found, and it stops at the first one: a new or
     * modified, non-deleted row with a writeable not-null column that holds null.
     */
    private final boolean checkNotNull() {
        var allColumnDescsFromModel = myViewModel.getAllColumnDescs();
        if (allColumnDescsFromModel == null) {
            return false;
        }
        var baseModel = myViewModel.getBaseModel();
        var rows = baseModel.getRowCount();
        for (var rowIndex = 0; rowIndex < rows; rowIndex++) {
            if (isCheckNotNullDesiredForRow(baseModel, rowIndex)
                    && !baseModel.getRawModel().isDeleted(baseModel.getValueIndex(rowIndex))) {
                for (var columnDesc : allColumnDescsFromModel) {
                    if (columnDesc.isWriteable()
                            && baseModel.isNotNull(rowIndex, columnDesc.columnIndex)
                            && baseModel.getValueAt(rowIndex, columnDesc.columnIndex) == null) {
                        reportNotNullViolation(rowIndex, columnDesc);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isCheckNotNullDesiredForRow(ViewModel baseModel, int rowIndex) {
        return baseModel.isNew(rowIndex) || baseModel.isModified(rowIndex);
    }

    private void reportNotNullViolation(int baseRowIndex, AbstractColumnDesc columnDesc) {
        // The violation is shown only on the event dispatch thread. Off that thread, the save is
        // still reported as blocked but the user sees nothing.
        if (SwingUtilities.isEventDispatchThread()) {
            if (cnfDataTable != null) {
                // Base rows are mapped back to view-model rows before selection, because the view
                // may filter or reorder them.
                ViewPanels.selectModelRowOf(this, myViewModel.getInverseRow(baseRowIndex), true);
            }
            var title = "Speichern nicht möglich";
            var trimmedColumnLabel = Strings.trimHtmlTagsFrom(columnDesc.columnLabel);
            var message = "<html>Attribut \"" + trimmedColumnLabel + "\" darf nicht leer sein.</html>";
            JOptionPane.showMessageDialog(getComponent(), message, title, JOptionPane.WARNING_MESSAGE);
            var xtp = getHorizontalTabbedPane();
            if (xtp != null) {
                xtp.showColumn(columnDesc.getColumnName());
            }
        }
    }

    @Override
    public final void refresh(Condition whereTerm) {
        refresh(false, true, whereTerm);
    }

    @Override
    public boolean doRefresh(boolean reload) {
        logger.trace("About to refresh view panel: {}", this);
        if (!stopEditing()) {
            return true;
        }
        // The order matters: a cancelled save prompt leaves the panel untouched, and a reload
        // rereads the data with an empty condition only when the prompt asks for a refresh.
        var saveType = checkForSave(reload);
        if (saveType == Viewlet.SaveType.CANCEL) {
            return true;
        }
        if (reload) {
            if (saveType == Viewlet.SaveType.REFRESH) {
                refresh(false, true, Condition.of());
            }
            updateButtonAndActionStatus();
            modifiedLabel.setText("");
            invalidateLinks();
            // A reload ends by reporting false from refreshTabbedPane. True means the refresh was
            // stopped by editing or cancelled.
            return refreshTabbedPane();
        } else {
            return false;
        }
    }

    @Override
    public final boolean refreshLov(int[] columnIndex, boolean reload) {
        // A horizontal pane that handled the LOV refresh wins; only otherwise is the vertical pane
        // asked.
        if (getHorizontalTabbedPane() != null) {
            if (getHorizontalTabbedPane().refreshLov(columnIndex)) {
                return true;
            }
        }
        if (getVerticalTabbedPane() != null) {
            return getVerticalTabbedPane().refreshLov(columnIndex);
        } else {
            return false;
        }
    }

    private boolean refreshTabbedPane() {
        if (getHorizontalTabbedPane() != null) {
            getHorizontalTabbedPane().refresh();
        }
        return false;
    }

    private void invalidateLinks() {
        if (getHorizontalTabbedPane() != null) {
            getHorizontalTabbedPane().invalidateLinks();
        }
    }

    private void setupClusteredChange() {
        var changeAction = getAction(StdFunc.ActionType.MULTIPLE_EDIT);
        if (changeAction == null) {
            return;
        }
        // Ctrl+M is bound only when a MULTIPLE_EDIT action exists, and it also shows as that
        // action's accelerator.
        var changeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK);
        getOptionalJTable().ifPresent(table -> {
            table.getInputMap().put(changeKeyStroke, "Change");
            changeAction.putValue(Action.ACCELERATOR_KEY, changeKeyStroke);
            table.getActionMap().put("Change", changeAction);
        });
    }

    private void setupShowName() {
        var showAction = new ShowAction();
        var showKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK);
        getOptionalJTable().ifPresent(table -> {
            table.getInputMap().put(showKeyStroke, "Show");
            showAction.putValue(Action.ACCELERATOR_KEY, showKeyStroke);
            table.getActionMap().put("Show", showAction);
        });
    }

    private void setupCompare() {
        getOptionalJTable().ifPresent(table -> {
            var compareStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK);
            table.getInputMap().put(compareStroke, "Compare");
            table.getActionMap().put("Compare", makeCompareAction());
        });
    }

    @Override
    public final List<CopyBuffer> doCopy() {
        if (myViewDesc.getCopyDesc() == null || ViewPanels.isSelectionEmpty(this)) {
            return Collections.emptyList();
        } else {
            var copyBuffer = new CopyBuffer(Source.of(this), myViewDesc.getCopyDesc(),
                    myViewModel.copyWithDefaultTypes(ViewPanels.selectedModelRowsOf(this)));
            var singleCopyBuffer = List.of(copyBuffer);
            // The single buffer is also published globally, so that other views can paste it.
            Global.cbList = singleCopyBuffer;
            return singleCopyBuffer;
        }
    }

    @Override
    public final void copy() {
        var copyAction = getAction(StdFunc.ActionType.COPY);
        if (copyAction != null) {
            copyAction.actionPerformed(null);
        }
    }

    @Override
    public void doPaste(List<CopyBuffer> copyBuffers, boolean noRowSelection, boolean bypassAccCtrl) {
        doPaste(copyBuffers, noRowSelection, bypassAccCtrl, false);
    }

    private Optional<CopyDesc> makeOptionalCopyDesc() {
        var trimmedPasteDesc = com.google.common.base.Strings.nullToEmpty(myViewDesc.getPasteDesc()).trim();
        if (trimmedPasteDesc.isEmpty()) {
            return Optional.empty();
        } else {
            var copyDesc = new CopyDesc(getViewContext());
            copyDesc.parseParams(trimmedPasteDesc);
            return Optional.of(copyDesc);
        }
    }

    private boolean doPaste(List<CopyBuffer> copyBuffers, boolean noRowSelection,
            boolean bypassAccCtrl, boolean ctrl) {
        // The copy descriptor comes from a memoized supplier, so the paste descriptor is parsed
        // only once per panel; later changes to the paste description in myViewDesc are not seen
        // again. No buffers, an empty list or a missing paste description count as a failed paste.
        if (copyBuffers != null && !copyBuffers.isEmpty() && !optionalCopyDescSupllier.get().isEmpty()) {
            var copyDesc = optionalCopyDescSupllier.get().get();
            // The result is true only if every buffer failed; one successful paste clears the flag
            // for the whole call.
            var failed = true;
            for (var copyBuffer : copyBuffers) {
                // An empty buffer aborts the whole paste with an exception, even after earlier
                // buffers in the list were already pasted.
                if (copyBuffer.isEmpty()) {
                    throw new IllegalArgumentException();
                }
                // The selection is read before it is saved and cleared, so the paste still targets
                // the rows the user had selected.
                var selected = ViewPanels.selectedModelRowsOf(this);
                if (!noRowSelection) {
                    saveSelection();
                    clearSelection();
                }
                var table = getOptionalJTable().orElseThrow();
                var failure = copyDesc.paste(table, selected, copyBuffer.getTag(), copyBuffer.getModel(),
                        myViewModel, noRowSelection, bypassAccCtrl, ctrl);
                var pastedRows = copyDesc.getPastedRows();
                var rows = myViewModel.getRowCount();
                if (!noRowSelection && rows > 0 && pastedRows > 0) {
                    // Pasted rows are taken to be appended at the end of the model. With 10 rows
                    // after pasting 3, model rows 7, 8 and 9 are selected and the view scrolls to
                    // row 9.
                    JTables.addModelRowSelectionOn(table, IntStream.range(rows - pastedRows, rows).toArray());
                    scrollPane.getViewport().scrollRectToVisible(
                            table.getCellRect(table.convertRowIndexToView(rows - 1), 0, true));
                }
                if (failed && !failure) {
                    failed = false;
                }
            }
            return failed;
        } else {
            return true;
        }
    }

    protected boolean isMultipleEditSupported() {
        return StdFunc.hasAction(getViewDesc(), StdFunc.ActionType.MULTIPLE_EDIT)
                && !getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.DISABLE_MULTIPLE_EDIT);
    }

    private void doMultipleEdit() {
        // Multiple edit needs at least two selected rows.
        if (ViewPanels.getSelectedRowCount(this) <= 1) {
            return;
        }
        // The dialog is at least 550×350 and otherwise takes the larger of the two saved pane
        // sizes as its height.
        var width = Math.max(myViewDesc.getXWidth(), 550);
        var height = Math.max(350, Math.max(myViewDesc.getYBottom(), myViewDesc.getYTop()));
        JDialog dialog = new MultipleEditDialog(this, myCnfView, Labels.multipleEditLabel(),
                new Dimension(width, height));
        Utilities.centerDialogToReference(dialog, this);
        try {
            // A modal dialog blocks here until closed; finally releases it even if showing it
            // throws.
            dialog.setVisible(true);
        } finally {
            dialog.dispose();
        }
    }

    private Action makeCompareAction() {
        return new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent evt) {
                SimpleViewPanel.this.doCompare();
            }

        };
    }

    public record Source(ViewModel detail, ViewModel master, int[] masterRows) {

        public static Source of(ViewPanel source) {
            var viewModel = source.getViewModel();
            var masteModel = viewModel.getMasterBaseModel();
            // masterRows is null exactly when there is no master base model, so a detail-only view
            // never asks its satellite for base row indices.
            return new Source(viewModel, masteModel, masteModel == null ? null : viewModel.getSatellite().getBaseRowIndizes());
        }

        @Override
        public int hashCode() {
            // Objects.hash uses the identity hash of masterRows, so two Sources that are equal
            // under equals can still hash differently; this only lines up when the same array
            // instance is shared.
            return Objects.hash(detail, master, masterRows);
        }

        @Override
        public boolean equals(Object obj) {
            // Record equality is spelled out because the generated one compares the masterRows
            // array by identity; Arrays.equals compares contents, so two sources with equal row
            // indices match, and two null arrays also match.
            if (obj instanceof Source(ViewModel thatDetail, ViewModel thatMaster, int[] thatMasterRows)) {
                return Objects.equals(detail, thatDetail)
                        && Objects.equals(master, thatMaster)
                        && Arrays.equals(masterRows, thatMasterRows);
            }
            return false;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("detail", detail)
                    .toString();
        }

    }

    private final class ShowAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent evt) {
            SimpleViewPanel.this.doName();
        }

    }

}
