package xcnf.core.view.panel;

import com.google.common.base.MoreObjects;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.Dbi;
import xcnf.core.util.Loggers;
import xcnf.core.util.TableModelEvents;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.builder.ConfigureMask;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelEvent;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.panel.menu.AbstractMenuEntryFactory;
import xcnf.core.view.table.ViewTableModelEvent;

public class SimpleViewPanel extends JPanel implements ViewPanel, TableModelListener, ViewModelListener,
        ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

    private int previousRow = -1;

    private boolean abortedChange;
    private JInternalFrame parentFrame;

    private ViewModel myViewModel;

    private boolean cascadeCopy;

    private ViewDesc myViewDesc;

    protected ActionHandler actionHandler;

    protected JScrollPane scrollPane;

    protected boolean modified;
    private final JLabel modifiedLabel = new JLabel();

    // Anzahl Records im DM
    protected int rowCount;

    protected JLabel rowCountLabel;

    private final Map<StdFunc.ActionType, Action> menuActions = new EnumMap<>(StdFunc.ActionType.class);

    private JPopupMenu contextMenu;
    private boolean inner;

    private DeepCopyDelete deepCopyDelete;

    private final List<ViewPanel> additionalLinkedPanels = new ArrayList<>();

    protected boolean isValueChanging;

    // Änderung des Datenmodels
    private boolean isTableChanging;

    private boolean preventDefaultLink;

    protected final JPopupMenu extendContextMenu(JPopupMenu contextMenuToExtend) {
        var viewDesc = getViewDesc();
        if (!viewDesc.hasProperty(ViewProperties.ViewPropertyKey.MENU)) {
            return contextMenuToExtend;
        }
        try {
            var xml = ViewProperties.loadProperty(getViewContext(), viewDesc.getViewName(),
                    ViewProperties.ViewPropertyKey.MENU);
            if (xml == null) {
                throw new IllegalArgumentException("Value of view property menu is null");
            }
            AbstractMenuEntryFactory.extendMenu(xml, contextMenuToExtend, this);
            return contextMenuToExtend;
        } catch (SQLException | InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
            throw new IllegalStateException(exc);
        }
    }

    record HistoryResult(int processedRows, Long histNr) {
    }

    @Override
    public final int doHistory(final String remark) {
        return doHistoryInternal(remark).processedRows();
    }

    /**
     * Returns -1 rows when the panel has no history, 0 when nothing is selected, and otherwise the
     * number of selected rows. The history number is set only when a snapshot was actually
     * written.
     */
    final HistoryResult doHistoryInternal(final String remark) {
        if (!hasHistory()) {
            return new HistoryResult(-1, null);
        }
        if (ViewPanels.isSelectionEmpty(this)) {
            return new HistoryResult(0, null);
        }

        var selectedRows = ViewPanels.selectedModelRowsOf(this);
        var viewDesc = getViewDesc();
        String params;
        if (viewDesc.hasProperty(ViewProperties.ViewPropertyKey.HISTORY)) {
            try {
                params = ViewProperties.loadProperty(getViewContext(), viewDesc.getViewName(),
                        ViewProperties.ViewPropertyKey.HISTORY);
            } catch (SQLException exc) {
                // A missing or unreadable HISTORY property is logged and treated like no
                // parameters, so the default snapshot history type is used.
                Loggers.logHandledThrowable(logger, exc);
                params = null;
            }
        } else {
            // Reached only when hasHistory() held without the HISTORY property, which means this
            // is a HistoryViewPanel, so the cast holds.
            params = ((HistoryViewPanel) this).getHistoryParams();
        }

        // A leading ':' names a link: history is taken on the linked panel instead of this one.
        // The selection is saved first and restored in the finally block, because building and
        // refreshing the linked panel can disturb this panel's selection.
        if (params != null && params.startsWith(":")) {
            try {
                saveSelection();
                return otherHistory(remark, params.substring(1));
            } finally {
                clearSelection();
                restoreSelection();
            }
        }

        // A null remark only reports how many rows would be processed; nothing is written and no
        // history number is returned.
        if (remark == null) {
            return new HistoryResult(selectedRows.length, null);
        }

        try {
            var type = SimpleSnapshotHistory.class.getName();
            // A leading "{type}" prefix picks the SnapshotHistory class and the rest becomes the
            // parameters. For example "{a.B}x=1" gives type "a.B" and params "x=1". Without a
            // closing brace the whole string is kept as params and the default type stays.
            if (params != null && params.startsWith("{")) {
                var pos = params.indexOf('}');
                if (pos != -1) {
                    type = params.substring(1, pos);
                    params = params.substring(pos + 1);
                }
            }
            // Copied into effectively final locals so the transaction lambda can capture them.
            final var historyType = type;
            final var historyParams = params;

            // Snapshot and afterHist run in one transaction, so a failure in either rolls back
            // both. An empty remark is stored as null.
            Long histNr = ViewContexts.applyInTransaction(getViewContext(), ctx -> {
                String emptyRemarkAsNull = com.google.common.base.Strings.emptyToNull(remark);
                var snapshotHistory = ViewContexts.newInstanceOf(ctx, historyType, SnapshotHistory.class);
                snapshotHistory.setHistBemerkung(emptyRemarkAsNull);
                var currentDate = new Date();
                Integer benutzerNr = ViewContexts.getUserIdFor(ctx);
                snapshotHistory.hist(this, selectedRows, historyParams, currentDate, benutzerNr, new HashSet<>(), false);
                afterHist(snapshotHistory, currentDate, benutzerNr, emptyRemarkAsNull);
                return snapshotHistory.getHistNr();
            });
            return new HistoryResult(selectedRows.length, histNr);

        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Builds the linked panel, loads it for this panel's master rows and selects all of them, so
     * the history covers every linked row. Returns -1 if the panel cannot be generated.
     */
    private HistoryResult otherHistory(final String remark, final String linkName) {
        try {
            final var other = ViewPanelGenerators.generateLinkedViewPanel(this, linkName);
            other.init();

            final var otherViewModel = other.getViewModel();
            otherViewModel.setMasterRows();
            otherViewModel.refresh();

            other.getOptionalJTable().ifPresent(JTable::selectAll);

            // A SimpleViewPanel is called directly so its history number is passed on. Other
            // panels only report a row count.
            return (other instanceof SimpleViewPanel simpleOther)
                    ? simpleOther.doHistoryInternal(remark)
                    : new HistoryResult(other.doHistory(remark), null);

        } catch (IOException exc) {
            Global.err(getViewContext(), "can't make history", exc);
            return new HistoryResult(-1, null);
        }
    }

    protected void afterHist(
            final SnapshotHistory snapshotHistory,
            final Date currentDate,
            final Integer benutzerNr,
            final String bemerkung) throws SQLException {
        // do nothing here
    }

    protected final JPopupMenu makeDeveloperMenu() {
        JPopupMenu developerMenu = new JPopupMenu("Developer-Kommandos");
        Action getViewNameAction = new AbstractAction("View Name") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent ev) {
                doName();
                writeToClipboard(getViewDesc().getViewName());
            }
        };

        developerMenu.add(getViewNameAction);

        Action cnfMaskAction = new AbstractAction("Configure Mask") {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent ev) {
                try {
                    ConfigureMask configureMask = new ConfigureMask();
                    configureMask.open(SimpleViewPanel.this);
                } catch (IOException exc) {
                    Global.err(getViewContext(), "MaskBuilder konnte nicht geöffnet werden", exc);
                }
            }

        };

        if (StdFunc.hasAction(getViewDesc(), StdFunc.ActionType.CONFIG_MASK)) {
            developerMenu.add(cnfMaskAction);
        }

        developerMenu.pack();

        return developerMenu;
    }

    private void writeToClipboard(String text) {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(text);
        clipboard.setContents(selection, selection);
    }

    protected boolean hasHistory() {
        return (this instanceof HistoryViewPanel)
                || getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.HISTORY);
    }

    @Override
    public final JPopupMenu getContextMenu() {
        return contextMenu;
    }

    @Override
    public final JScrollPane getScrollPane() {
        return scrollPane;
    }

    @Override
    public final void setInner() {
        inner = true;
    }

    @Override
    public final boolean isInner() {
        return inner;
    }

    private boolean isAnyNewSelected(final ListSelectionEvent selectionEvent) {
        if (selectionEvent.getSource() instanceof ListSelectionModel selectionModel) {
            // Only the range between the lowest and highest selected index is checked, unselected
            // rows inside it included. An empty selection gives -1 and counts as no new rows.
            return selectionModel.getMinSelectionIndex() >= 0 && isAnyNew(
                    IntStream.rangeClosed(
                             selectionModel.getMinSelectionIndex(),
                             selectionModel.getMaxSelectionIndex()
                    ).toArray());
        }

        return isAnyNew();
    }

    /**
     * abortedChange stays true while the previous row is reselected, so the nested valueChanged
     * call skips the save checks and does not ask again. The finally block resets it even if
     * selecting fails.
     */
    private void changeRowOnAbortedChange(final int myRow) {
        try {
            abortedChange = true;
            if (getVerticalTabbedPane() != null) {
                getVerticalTabbedPane().trackAbortedRowChange(true);
            }
            ViewPanels.selectModelRowsOf(this, myRow);
        } finally {
            abortedChange = false;
        }
        if (getVerticalTabbedPane() != null) {
            getVerticalTabbedPane().trackAbortedRowChange(true);
        }
    }

    @Override
    public void valueChanged(final ListSelectionEvent ev) {
        isValueChanging = true;

        // If the open cell editor refuses to stop, selection goes back to the editing row. Only
        // when that reselection fails is the event dropped.
        if (!EditorControl.stopEditing()) {
            isValueChanging = false;
            var row = EditorControl.getEditingRow();
            if (!ViewPanels.selectModelRowOf(this, row)) {
                return;
            }
        }

        isValueChanging = false;

        // Adjusting damit .. while pressed -> nur einmal und nicht alle
        if (ev.getValueIsAdjusting()) {
            return;
        }

        // echte Selektion
        int[] selected = ViewPanels.selectedModelRowsOf(this);
        setSelCount(selected.length);

        if (!abortedChange) {
            // Kein NEW in Selektion, nur vorhandene Modeldaten sichern

            if (selected.length != 0
                    && myViewDesc.hasProperty(ViewProperties.ViewPropertyKey.FORCE_SAVE_ON_ROW_CHANGE)
                    && !((selected.length == 1) && myViewModel.isModified(selected[0]))
                    && !isAnyNewSelected(ev)) {

                // Taken before the check because checkForSaveData can change previousRow through a
                // nested selection event.
                int previousRowBeforeCheck = previousRow;
                Viewlet.SaveType saveType = checkForSaveData(true);
                if (saveType == Viewlet.SaveType.NONE) {
                    ViewPanels.selectModelRowsOf(this, selected);
                    return;
                }
                // On cancel, selection returns to the previous row. If there is none, it goes to
                // the first modified row, or to row 0 when no row is modified.
                if (saveType == Viewlet.SaveType.CANCEL) {
                    changeRowOnAbortedChange(previousRowBeforeCheck != -1 ? previousRowBeforeCheck
                            : IntStream.range(0, myViewModel.getRowCount()).filter(
                                    myViewModel::isModified).findFirst().orElse(0));
                    return;
                }
            }

            // Tab panes are asked to save only when the selection really moved away from a single
            // previous row. The second condition covers reselecting the same single row.
            if (previousRow == -1
                    || ((ViewPanels.selectedModelRowOf(this) == previousRow) && (selected.length <= 1))
                    || ((checkHorizontalTabbedPaneForSave(true) != Viewlet.SaveType.CANCEL)
                    && (checkVerticalTabbedPaneForSave(true) != Viewlet.SaveType.CANCEL))) {
                // go on
            } else {
                changeRowOnAbortedChange(previousRow);
                return;
            }
        }

        // Standard-Bearbeitung
        if (getVerticalTabbedPane() != null && !abortedChange) {
            getVerticalTabbedPane().reset();
        }

        notifySetSelected();
        fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
        // previousRow is kept only for a single selection; -1 means there is no single row to come
        // back to.
        previousRow = (selected.length == 1) ? selected[0] : -1;
    }

    private void notifySetSelected() {
        switch (ViewPanels.getSelectedRowCount(this)) {
            case 0 -> notifySetSelected(false);
            case 1 -> notifySetSelected(true);
            default -> {
                notifySetSelected(true);
                actionHandler.setMSelected();
            }
        }
    }

    protected final void setActionsEnabled(final boolean enabled, final StdFunc.ActionType... funcTypes) {
        for (StdFunc.ActionType funcType : funcTypes) {
            Action action = menuActions.get(funcType);
            if (action != null) {
                action.setEnabled(enabled);
                logger.debug("{} set {} to {}", this, funcType, enabled);
            }
        }
    }

    protected final void updateButtonAndActionStatus() {
        // Button updates are held back while tableChanged runs, and done once in its finally
        // block.
        if (isTableChanging) {
            return;
        }
        updateSelectButtonColor();
        getActionHandler().updateActions();
    }

    protected boolean isSortEnabled() {
        return myViewModel.canSort() && myViewModel.getRowCount() > 0;
    }

    private boolean checkDeleteEnable(final int[] selected) {
        // delete erlaubt, außer bei cascadeCopy mit DeepCopyDelete und NEW in Selektion
        return !cascadeCopy || deepCopyDelete == null || !isAnyNew(selected);
    }

    private boolean isAnyNew() {
        return isAnyNew(IntStream.range(0, myViewModel.getRowCount()).toArray());
    }

    private boolean isAnyNew(final int[] selected) {
        return IntStream.of(selected).anyMatch(myViewModel::isNew);
    }

    @Override
    public void tableChanged(final TableModelEvent event) {
        // A structure change closes the panel for reinitialisation, and nothing else is done for
        // it. This is why the later structure-change branch is not reached from here.
        if (TableModelEvents.isStructureChangeEvent(event)) {
            closeForInit();
            return;
        }

        isTableChanging = true;
        try {
            updateModifiedState();

            // Also refreshed when the load was cancelled, so the label is rebuilt with the current
            // count even if it did not change.
            if (myViewModel.getRowCount() != rowCount || isDbiCancelled()) {
                rowCount = myViewModel.getRowCount();
            }

            updateRowCountLabel();
        } finally {
            isTableChanging = false;
            updateButtonAndActionStatus();
        }

        // A delete, or an empty model, clears the selection instead of refilling the mask.
        if (event.getType() != TableModelEvent.DELETE && rowCount != 0) {
            // Nur in folgenden Fällen Neudarstellung nötig:
            //  - Änderung nicht durch Benutzereingabe
            //  - Änderung ist kein ViewTableModelEvent
            //  - alle selektierten Zeilen sind auf Werte abgebildet

            if (isValueChanging || (event instanceof ViewTableModelEvent)
                    || (IntStream.of(ViewPanels.selectedModelRowsOf(this))
                    .anyMatch(row -> !ViewModels.isMappedToValue(getViewModel(), row)))) {
                return;
            }

            // determine fill reason in this order!
            if (TableModelEvents.isStructureChangeEvent(event)) {
                fillMaskPane(MaskPane.FillReason.TABLE_STRUCTURE_CHANGED);
            } else if (TableModelEvents.isTableDataChangeEvent(event)) {
                fillMaskPane(MaskPane.FillReason.TABLE_DATA_CHANGED);
            } else if (event.getType() == TableModelEvent.INSERT) {
                fillMaskPane(MaskPane.FillReason.TABLE_ROW_INSERTED);
            } else if (TableModelEvents.isCurrentRowUpdated(event, myViewModel)) {
                fillMaskPane(MaskPane.FillReason.TABLE_CURRENT_ROW_UPDATED);
            } else if (TableModelEvents.isTableRowUpdateEventForAllRows(
                    event, myViewModel)) {
                fillMaskPane(MaskPane.FillReason.TABLE_ALL_ROWS_UPDATED);
            } else {
                fillMaskPane(MaskPane.FillReason.OTHER_TABLE_CHANGES);
            }

        } else {
            getOptionalJTable().ifPresent(JTable::clearSelection);
        }
    }

    private boolean isDbiCancelled() {
        var dbi = getViewModel().getDbi();
        return dbi != null && dbi.getState().filter(state -> state == Dbi.State.CANCELLED).isPresent();
    }

    private void updateModifiedState() {
        if (myViewModel.isModified() == modified) {
            return;
        }

        // Only a change flips the flag, so listeners and the saved state are updated only on a
        // real transition.
        setModified(!modified);
        actionHandler.setSaved(!modified);

        if (getVerticalTabbedPane() != null) {
            getVerticalTabbedPane().setMasterSaved(!modified);
        }
    }

    private void updateModifiedLabel() {
        modifiedLabel.setText(modified ? Labels.modifiedLabel() : "");
        updateFrameTitle();
    }

    @Override
    public final void viewModelCleared(final ViewModelEvent event) {
        updateModifiedState();
        updateButtonAndActionStatus();
    }

    @Override
    public void viewModelRefreshStarted(final ViewModelEvent event) {
        // nothing
    }

    @Override
    public void viewModelRefreshEnded(final ViewModelEvent event) {
        // nothing
    }

    @Override
    public void viewModelLoaded(final ViewModelEvent event) {
        myViewDesc.setSelectFirst(false);
        if (parentFrame != null) {
            // A closed frame is built again unless it is a ViewFrame that was only closed for a
            // while.
            if (parentFrame.isClosed()
                    && (!(parentFrame instanceof ViewFrame) || !((ViewFrame) parentFrame).isTemporaryClose())) {
                build(false);
            }
            parentFrame.setVisible(true);
        }

        sortOnLoad();
    }

    void addLinkedPanel(final ViewPanel viewPanel) {
        additionalLinkedPanels.add(viewPanel);
    }

    private void updateFrameTitle() {
        var parentInternalFrame = Utilities.getParentJInternalFrame(this);
        if (parentInternalFrame != null && !isInner() && !Utilities.isEmbedded(this)) {
            parentInternalFrame.setTitle(myViewModel.getCurrentTitle());
        }
    }

    private void updateRowCountLabel() {
        var rowCountInfo = new StringBuilder();
        rowCountInfo.append(rowCount);
        int baseRows = myViewModel.getLinkedBaseRowCount();
        // Shows "n von m" when the linked base holds a different number of rows, for example "12
        // von 40".
        if (baseRows > 0 && baseRows != rowCount) {
            rowCountInfo.append(" von ").append(baseRows);
        }

        rowCountLabel.setText(rowCountInfo.toString());
        annotateRowCountLabel();
    }

    private void annotateRowCountLabel() {
        var dbi = getViewModel().getDbi();
        if (dbi == null || dbi.getState().isEmpty()) {
            return;
        }
        var dbiState = dbi.getState().get();
        switch (dbiState) {
            // A '*' marks counts from a load that was cancelled, cut off or capped, so the count
            // may be incomplete.
            case CANCELLED, INCOMPLETE, LIMITED, CONSTRAINED -> rowCountLabel.setText(rowCountLabel.getText() + "*");
            default -> {
                // do nothing
            }
        }

        switch (dbiState) {
            case CANCELLED ->
                rowCountLabel.setToolTipText("Selektion wurde abgebrochen.");
            case INCOMPLETE ->
                rowCountLabel.setToolTipText("Selektion wurde nach Einlesen von " + rowCount + " Datensätzen abgebrochen.");
            case LIMITED, CONSTRAINED ->
                rowCountLabel.setToolTipText("<html>Die max. Anzahl von " + rowCount
                        + " wurde erreicht.<br>Wahrscheinlich ist die Selektion unvollständig!</html>");
            default -> {}
        }
    }

    /**
     * Adds " : n" for a multiple selection and removes it again otherwise. It relies on the label
     * text having no other ':' and on the " : " spacing, which is why two characters are kept
     * after the colon and one space is dropped before it.
     */
    private void setSelCount(final int sel) {
        String currentText = rowCountLabel.getText();
        int pos = currentText.indexOf(':');
        if (sel > 1) {
            rowCountLabel.setText(pos != -1
                    ? currentText.substring(0, pos + 2) + sel
                    : currentText + " : " + sel);
        } else {
            if (pos != -1) {
                rowCountLabel.setText(currentText.substring(0, pos - 1));
            }
        }
    }

    @Override
    public final boolean showPanel(final ViewPanel viewPanel) {
        if ((getHorizontalTabbedPane() != null) && getHorizontalTabbedPane().showPanel(viewPanel)) {
            return true;
        }
        if (getVerticalTabbedPane() != null) {
            return getVerticalTabbedPane().showPanel(viewPanel);
        }
        return false;
    }

    /**
     * Walks up the frame hierarchy to show this panel
     */
    protected final void showPanel() {
        var master = getMaster();
        ViewPanel currentPanel = this;
        while (master != null) {
            var xtp = master.getHorizontalTabbedPane();
            if (xtp != null && xtp.showPanel(currentPanel)) {
                currentPanel = master;
                master = currentPanel.getMaster();
                continue;
            }
            var tvp = master.getVerticalTabbedPane();
            if (tvp != null && tvp.showPanel(currentPanel)) {
                currentPanel = master;
                master = currentPanel.getMaster();
                continue;
            }
            master = null;
        }
    }

    @Override
    public final MaskPane showColumn(final String colName) {
        return (getHorizontalTabbedPane() == null ? null : getHorizontalTabbedPane().showColumn(colName));
    }

    @Override
    public int getMaskType() {
        return 1;
    }

    @Override
    public Action getAction(final StdFunc.ActionType funcType) {
        return menuActions.get(funcType);
    }

    protected String getSelectActionName() {
        return Labels.searchLabel();
    }

    @Override
    public final ViewPanel getDetailPanel(final String linkName) {
        // The vertical tabs are tried first. The horizontal pane is then expected to be there,
        // since it is used without a null check.
        TabbedViewPanel tabbedViewPanel;
        if (null != (tabbedViewPanel = getVerticalTabbedPane())) {
            int index = tabbedViewPanel.getIndex(linkName);
            if (index != -1) {
                return tabbedViewPanel.getPanel(index);
            }
        }
        return getHorizontalTabbedPane().getDetailPanel(linkName);
    }

    @Override
    public final DeepCopyDelete getDcd() {
        return deepCopyDelete;
    }

    @Override
    public final void preventDefaultLink() {
        preventDefaultLink = true;
    }

    @Override
    public void setEditable(final boolean editable) {
        ViewModel viewModel = getViewModel();
        if (viewModel != null) {
            viewModel.setEditable(editable);
        }

        if (editable) {
            setActionsEnabled(true, StdFunc.ActionType.SAVE, StdFunc.ActionType.MULTIPLE_EDIT);
        } else {
            setActionsEnabled(false,
                    StdFunc.ActionType.UP,
                    StdFunc.ActionType.DOWN,
                    StdFunc.ActionType.IMPORT,
                    StdFunc.ActionType.PASTE,
                    StdFunc.ActionType.INSERT,
                    StdFunc.ActionType.INSERT_COPY,
                    StdFunc.ActionType.DELETE,
                    StdFunc.ActionType.SAVE,
                    StdFunc.ActionType.MULTIPLE_EDIT);
        }

        updateButtonAndActionStatus();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("viewName", getViewName())
                .add("viewDesc", myViewDesc)
                .add("hashCode", Integer.toHexString(hashCode()))
                .toString();
    }

    /**
     * Panel-triggered actions have this panel as their source; toolbar and context-menu actions do
     * not.
     */
    private boolean actionWasTriggereFromPanel(final ActionEvent evt) {
        // true wenn ausgelöst im Panel
        // false wenn auf Toolbar oder contextmenu
        return this.equals(evt.getSource());
    }

    private final class ConfigTableAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        public ConfigTableAction() {
            super(Labels.configTableLabel());
        }

        @Override
        public void actionPerformed(final ActionEvent evt) {
            doConfigTable();
        }
    }

}
