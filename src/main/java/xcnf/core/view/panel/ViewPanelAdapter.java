/*
 * Supplies a do-nothing implementation of the ViewPanel methods and the Viewlet methods it
 * overrides, so a subclass overrides only the operations it actually supports. Void methods ignore
 * their arguments, object getters answer null, boolean checks answer fixed constants, and
 * collection-valued methods answer empty arrays, an empty list or Optional.empty(). No fields are
 * kept, so setters have no effect on later getters: setViewDesc followed by getViewDesc still
 * yields null unless a subclass overrides both halves of the pair together.
 */
package xcnf.core.view.panel;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.ViewTable;

/** Empty default implementation of {@link ViewPanel}. */
public abstract class ViewPanelAdapter implements ViewPanel {

    /**
     * Only subclasses can invoke it; the class is abstract and has no fields to initialise.
     */
    protected ViewPanelAdapter() {}

    @Override
    public boolean checkForModification() {
        return false;
    }

    /**
     * Reports SaveType.NONE whatever reload is, so a save check run against this panel finds
     * nothing to save.
     */
    @Override
    public Viewlet.SaveType checkForSave(boolean reload) {
        return Viewlet.SaveType.NONE;
    }

    /**
     * Reports the panel as valid whether or not validation is expanded to details; deepValidation
     * below answers true as well.
     */
    @Override
    public boolean validate(boolean expandValidationToDetails) {
        return true;
    }

    @Override
    public boolean deepValidation() {
        return true;
    }

    /**
     * Neither save nor store does anything, so the declared IOException is never thrown here.
     */
    @Override
    public void save(boolean commit) throws IOException {}

    @Override
    public void store() throws IOException {}

    @Override
    public void confirm() {}

    @Override
    public void commit() {}

    @Override
    public void afterCommit() {}

    @Override
    public void refresh(Condition whereTerm) {}

    @Override
    public void doCommit() {}

    /**
     * False for both doRefresh and refreshLov below, whatever reload or column indexes are passed.
     */
    @Override
    public boolean doRefresh(boolean reload) {
        return false;
    }

    @Override
    public void doSaveLayout() {}

    @Override
    public boolean refreshLov(final int[] columnIndex, boolean reload) {
        return false;
    }

    /**
     * Null rather than an empty context, and the context methods below keep nothing:
     * registerContextObject discards the object, deregisterContextObject and getContextObject
     * answer null for every name and type.
     */
    @Override
    public ViewContext getViewContext() {
        return null;
    }

    @Override
    public void registerContextObject(String objectName, Object object) {}

    @Override
    public Object deregisterContextObject(String objectName) {
        return null;
    }

    @Override
    public <T> T getContextObject(String name, Class<T> type) {
        return null;
    }

    @Override
    public void init() {}

    @Override
    public void start() {}

    @Override
    public void close() {}

    @Override
    public void closeForInit() {}

    @Override
    public void ignoreLayout() {}

    @Override
    public void setModifiedLabelEnabled(boolean enabled) {}

    @Override
    public void setDesiredSize(int xWidth, int yTop) {}

    @Override
    public void setDesiredMaskSize(int xWidth, int yBottom) {}

    @Override
    public void setParentId(String parentId) {}

    @Override
    public String getParentId() {
        return null;
    }

    @Override
    public void setParentFrame(JInternalFrame frame) {}

    @Override
    public JInternalFrame getParentFrame() {
        return null;
    }

    @Override
    public void setParentDialog(JDialog dialog) {}

    @Override
    public JDialog getParentDialog() {
        return null;
    }

    @Override
    public void setCreator(Creator creator) {}

    @Override
    public void setPosition() {}

    @Override
    public void setViewDesc(ViewDesc viewDesc) {}

    @Override
    public ViewDesc getViewDesc() {
        return null;
    }

    @Override
    public String getViewName() {
        return null;
    }

    @Override
    public void setViewModel(ViewModel viewModel) {}

    @Override
    public ViewModel getViewModel() {
        return null;
    }

    @Override
    public void setCmdPanel(AbstractCmdPanel cmdPanel) {}

    @Override
    public AbstractCmdPanel getCmdPanel() {
        return null;
    }

    @Override
    public void setFilterPanel(FilterPanel filterPanel) {}

    @Override
    public FilterPanel getFilterPanel() {
        return null;
    }

    @Override
    public Component getComponent() {
        return null;
    }

    /**
     * Unlike getComponent and getCnfTable, which answer null, the table getter wraps its result,
     * so callers can test isPresent() without a null check.
     */
    @Override
    public Optional<JTable> getOptionalJTable() {
        return Optional.empty();
    }

    @Override
    public ViewTable getCnfTable() {
        return null;
    }

    @Override
    public void select() {}

    @Override
    public void addSelect() {}

    @Override
    public void intersectSelect() {}

    @Override
    public void diffSelect() {}

    @Override
    public void sortOnLoad() {}

    @Override
    public void setMaster(ViewPanel masterPanel) {}

    @Override
    public ViewPanel getMaster() {
        return null;
    }

    @Override
    public ActionHandler getActionHandler() {
        return null;
    }

    /**
     * False is the interface's ok flag, so callers that stop editing before another step see
     * editing as not stopped.
     */
    @Override
    public boolean stopEditing() {
        return false;
    }

    /**
     * Per the interface contract true means "can close", so this constant false reports that the
     * panel cannot be closed.
     */
    @Override
    public boolean checkForSaveOnClose() {
        return false;
    }

    /**
     * False is the valid flag of the recursive not-null check, the opposite answer to validate()
     * above.
     */
    @Override
    public boolean checkNotNullRecursive() {
        return false;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isModifiedRecursive() {
        return false;
    }

    /**
     * False tells the caller that no select dialog was opened.
     */
    @Override
    public boolean showSelectDialog() {
        return false;
    }

    @Override
    public void setContext(long context) {}

    @Override
    public void silentSelection() {}

    @Override
    public void loadCriteria() {}

    @Override
    public SelectDialogPanel getSelectDialogPanel(
            SelectDialogPanel parent, boolean editable, boolean linked) {
        return null;
    }

    @Override
    public SelectDialogPanel getSelectDialogPanel(
            SelectDialogPanel parent, boolean editable, String columns) {
        return null;
    }

    @Override
    public ViewPanel makeDetailPanel(String linkName) {
        return null;
    }

    @Override
    public ViewPanel makeDetailPanel(LinkDesc linkDesc, boolean inTabbed) {
        return null;
    }

    @Override
    public ViewPanel openDetail(String linkName, boolean controlDown) {
        return null;
    }

    @Override
    public ViewPanel openDetail(int index, boolean controlDown) {
        return null;
    }

    @Override
    public ViewPanel openDefaultDetail(boolean controlDown) {
        return null;
    }

    @Override
    public void setInner() {}

    @Override
    public boolean isInner() {
        return false;
    }

    @Override
    public void setLinkDescs(final LinkDesc[] linkDescs) {}

    /**
     * A fresh zero-length array on each call, so callers can loop over the links without a null
     * check; getDetailButtons follows the same pattern.
     */
    @Override
    public LinkDesc[] getLinkDescs() {
        return new LinkDesc[0];
    }

    @Override
    public JButton[] getDetailButtons() {
        return new JButton[0];
    }

    @Override
    public ViewPanel makeEmptyDetailPanel(LinkDesc linkDesc) {
        return null;
    }

    @Override
    public void setInTabbed(boolean inTabbed) {}

    @Override
    public void setRowSelection(int row) {}

    @Override
    public void fillMaskPane(MaskPane.FillReason fillReason) {}

    @Override
    public TabbedViewPanel getVerticalTabbedPane() {
        return null;
    }

    @Override
    public void resetTvp() {}

    @Override
    public void activateTab(String tabName) {}

    @Override
    public ViewDescModifier getLinkModifier(String spec) {
        return null;
    }

    @Override
    public ColumnDescModifier getLinkCdModifier(String spec) {
        return null;
    }

    @Override
    public JPopupMenu getContextMenu() {
        return null;
    }

    @Override
    public XTabbedPane getHorizontalTabbedPane() {
        return null;
    }

    @Override
    public boolean showPanel(ViewPanel viewPanel) {
        return false;
    }

    @Override
    public MaskPane showColumn(String name) {
        return null;
    }

    /**
     * 0 matches neither NORMAL_MASK (1) nor CMD_PANEL_MASK (2), so code that compares the mask
     * type against those constants takes neither branch.
     */
    @Override
    public int getMaskType() {
        return 0;
    }

    /**
     * List.of() is immutable: callers may iterate the empty result, but adding buffers to it
     * throws UnsupportedOperationException.
     */
    @Override
    public List<CopyBuffer> doCopy() {
        return List.of();
    }

    @Override
    public void copy() {}

    @Override
    public void doPaste(
            final List<CopyBuffer> copyBuffers,
            final boolean noRowSelection,
            final boolean bypassAccCtrl) {}

    /**
     * Null is the interface's signal that import is not a valid operation for this panel.
     */
    @Override
    public Importer doImport(final boolean diff) {
        return null;
    }

    @Override
    public void doExpand() {}

    @Override
    public void doReduce() {}

    /**
     * Reports row 0 as the selected row, although no row is inserted.
     */
    @Override
    public int doInsert() {
        return 0;
    }

    @Override
    public void doConfirm() {}

    /**
     * An empty array means no rows are recorded; the restoreSelection methods below do not use it.
     */
    @Override
    public int[] saveSelection() {
        return new int[0];
    }

    @Override
    public void clearSelection() {}

    /**
     * Neither overload delegates to the other, so a subclass that overrides one still has the
     * other as a no-op.
     */
    @Override
    public void restoreSelection(boolean recursive) {}

    @Override
    public void restoreSelection() {}

    @Override
    public Action getAction(StdFunc.ActionType type) {
        return null;
    }

    @Override
    public JScrollPane getScrollPane() {
        return null;
    }

    @Override
    public void configureTable(boolean save, boolean scrollabel, int buttons) {}

    @Override
    public void refreshSelected() {}

    @Override
    public void restrictRefresh() {}

    @Override
    public ViewPanel getDetailPanel(String linkName) {
        return null;
    }

    @Override
    public void saveColumnLayout() {}

    @Override
    public void saveColumnConfig() {}

    @Override
    public void setTableVisible(boolean hasViewTable, boolean visible) {}

    @Override
    public void openLinkDialog(LinkDesc linkDesc) {}

    @Override
    public boolean openContextMenu(MouseEvent event) {
        return false;
    }

    @Override
    public DeepCopyDelete getDcd() {
        return null;
    }

    @Override
    public void addViewPanelListener(ViewPanelListener listener) {}

    @Override
    public void removeViewPanelListener(ViewPanelListener listener) {}

    /**
     * Creates no history entry and answers 0 as the result.
     */
    @Override
    public int doHistory(String remark) {
        return 0;
    }

    @Override
    public void showSelectOn() {
    }

    @Override
    public void preventDefaultLink() {}

    @Override
    public void setEditable(boolean editable) {}

    @Override
    public void storePanel() throws IOException {}

    /**
     * Listeners passed here are dropped, so no MODIFIED_PROPERTY event reaches them unless a
     * subclass keeps and fires them.
     */
    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {}

    @Override
    public void removePropertyChangeListener(
            String propertyName, PropertyChangeListener listener) {}
}
