/*
 * Implements the ViewPanel methods declared here by passing each call, its arguments, its return
 * value and any thrown IOException straight to the panel returned by delegate(). A subclass can
 * then wrap an existing panel and override only the calls it wants to change. delegate() is
 * invoked anew on every call, so the target may differ between calls. Calls the delegate makes on
 * itself never reach this wrapper's overrides, and panels it returns are its own objects, not
 * wrapped ones. Through ForwardingObject, toString follows the delegate while equals and hashCode
 * stay identity-based.
 */
package xcnf.core.view.panel;

import com.google.common.collect.ForwardingObject;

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

public abstract class ForwardingViewPanel extends ForwardingObject implements ViewPanel {

	/**
	 * Holds no state of its own; subclasses supply the target only through delegate().
	 */
	protected ForwardingViewPanel() {
	}

	/**
	 * Must return a non-null panel on every call, or the first forwarded call throws
	 * NullPointerException; returning this wrapper would make each forwarding method call itself
	 * until StackOverflowError.
	 */
	@Override
	protected abstract ViewPanel delegate();

	/**
	 * The context registry lives in the delegate, so an object registered here is also found by
	 * lookups made directly on the delegate, as long as delegate() keeps returning the same panel.
	 */
	@Override
	public void registerContextObject(String objectName, Object object) {
		delegate().registerContextObject(objectName, object);
	}

	@Override
	public Object deregisterContextObject(String objectName) {
		return delegate().deregisterContextObject(objectName);
	}

	/**
	 * The requested type is passed on unchanged; any cast or type check on the stored object is
	 * done by the delegate.
	 */
	@Override
	public <T> T getContextObject(String name, Class<T> type) {
		return delegate().getContextObject(name, type);
	}

	@Override
	public boolean checkForModification() {
		return delegate().checkForModification();
	}

	/**
	 * Returns the delegate's SaveType as is, so callers branch on the delegate's decision.
	 */
	@Override
	public Viewlet.SaveType checkForSave(boolean reload) {
		return delegate().checkForSave(reload);
	}

	@Override
	public boolean validate(boolean expandValidationToDetails) {
		return delegate().validate(expandValidationToDetails);
	}

	@Override
	public boolean deepValidation() {
		return delegate().deepValidation();
	}

	/**
	 * An IOException from the delegate reaches the caller unchanged; this wrapper does no cleanup
	 * or rollback of its own when saving fails.
	 */
	@Override
	public void save(boolean commit) throws IOException {
		delegate().save(commit);
	}

	@Override
	public void store() throws IOException {
		delegate().store();
	}

	@Override
	public void confirm() {
		delegate().confirm();
	}

	@Override
	public void commit() {
		delegate().commit();
	}

	@Override
	public void afterCommit() {
		delegate().afterCommit();
	}

	/**
	 * The two refresh overloads forward separately, so overriding one does not intercept the
	 * other; a subclass that must see every reload has to override both, along with doRefresh,
	 * refreshSelected and restrictRefresh.
	 */
	@Override
	public void refresh() {
		delegate().refresh();
	}

	@Override
	public void refresh(Condition whereTerm) {
		delegate().refresh(whereTerm);
	}

	@Override
	public void doCommit() {
		delegate().doCommit();
	}

	@Override
	public boolean doRefresh(boolean reload) {
		return delegate().doRefresh(reload);
	}

	@Override
	public void doSaveLayout() {
		delegate().doSaveLayout();
	}

	/**
	 * The int array is passed by reference, so any change the delegate makes to it is visible to
	 * the caller.
	 */
	@Override
	public boolean refreshLov(int[] columnIndex, boolean reload) {
		return delegate().refreshLov(columnIndex, reload);
	}

	@Override
	public ViewContext getViewContext() {
		return delegate().getViewContext();
	}

	/**
	 * Lifecycle calls reach the delegate in exactly the order the caller makes them; the wrapper
	 * adds no checks, so any order the delegate requires must be kept by the caller.
	 */
	@Override
	public void init() {
		delegate().init();
	}

	@Override
	public void start() {
		delegate().start();
	}

	@Override
	public void close() {
		delegate().close();
	}

	@Override
	public void closeForInit() {
		delegate().closeForInit();
	}

	@Override
	public void ignoreLayout() {
		delegate().ignoreLayout();
	}

	@Override
	public void setModifiedLabelEnabled(boolean enabled) {
		delegate().setModifiedLabelEnabled(enabled);
	}

	/**
	 * Both size setters pass their two ints positionally; the second argument is a top value here
	 * and a bottom value in setDesiredMaskSize.
	 */
	@Override
	public void setDesiredSize(int xWidth, int yTop) {
		delegate().setDesiredSize(xWidth, yTop);
	}

	@Override
	public void setDesiredMaskSize(int xWidth, int yBottom) {
		delegate().setDesiredMaskSize(xWidth, yBottom);
	}

	@Override
	public void setParentFrame(JInternalFrame frame) {
		delegate().setParentFrame(frame);
	}

	@Override
	public void setCreator(Creator creator) {
		delegate().setCreator(creator);
	}

	@Override
	public void setParentId(String parentId) {
		delegate().setParentId(parentId);
	}

	@Override
	public String getParentId() {
		return delegate().getParentId();
	}

	@Override
	public JInternalFrame getParentFrame() {
		return delegate().getParentFrame();
	}

	@Override
	public void setParentDialog(JDialog dialog) {
		delegate().setParentDialog(dialog);
	}

	@Override
	public JDialog getParentDialog() {
		return delegate().getParentDialog();
	}

	@Override
	public void setPosition() {
		delegate().setPosition();
	}

	@Override
	public void setViewDesc(ViewDesc viewDesc) {
		delegate().setViewDesc(viewDesc);
	}

	@Override
	public ViewDesc getViewDesc() {
		return delegate().getViewDesc();
	}

	@Override
	public String getViewName() {
		return delegate().getViewName();
	}

	@Override
	public void setViewModel(ViewModel viewModel) {
		delegate().setViewModel(viewModel);
	}

	@Override
	public ViewModel getViewModel() {
		return delegate().getViewModel();
	}

	@Override
	public void setCmdPanel(AbstractCmdPanel cmdPanel) {
		delegate().setCmdPanel(cmdPanel);
	}

	@Override
	public AbstractCmdPanel getCmdPanel() {
		return delegate().getCmdPanel();
	}

	@Override
	public void setFilterPanel(FilterPanel filterPanel) {
		delegate().setFilterPanel(filterPanel);
	}

	@Override
	public FilterPanel getFilterPanel() {
		return delegate().getFilterPanel();
	}

	@Override
	public Component getComponent() {
		return delegate().getComponent();
	}

	@Override
	public ViewTable getCnfTable() {
		return delegate().getCnfTable();
	}

	@Override
	public void select() {
		delegate().select();
	}

	@Override
	public void addSelect() {
		delegate().addSelect();
	}

	@Override
	public void intersectSelect() {
		delegate().intersectSelect();
	}

	@Override
	public void diffSelect() {
		delegate().diffSelect();
	}

	@Override
	public void sortOnLoad() {
		delegate().sortOnLoad();
	}

	/**
	 * The delegate stores whatever panel is passed, so getMaster returns that same reference, a
	 * wrapper if a wrapper was given.
	 */
	@Override
	public void setMaster(ViewPanel masterPanel) {
		delegate().setMaster(masterPanel);
	}

	@Override
	public ViewPanel getMaster() {
		return delegate().getMaster();
	}

	@Override
	public ActionHandler getActionHandler() {
		return delegate().getActionHandler();
	}

	@Override
	public boolean stopEditing() {
		return delegate().stopEditing();
	}

	@Override
	public boolean checkForSaveOnClose() {
		return delegate().checkForSaveOnClose();
	}

	@Override
	public boolean checkNotNullRecursive() {
		return delegate().checkNotNullRecursive();
	}

	@Override
	public boolean isModified() {
		return delegate().isModified();
	}

	@Override
	public boolean isModifiedRecursive() {
		return delegate().isModifiedRecursive();
	}

	@Override
	public boolean showSelectDialog() {
		return delegate().showSelectDialog();
	}

	@Override
	public void setContext(long context) {
		delegate().setContext(context);
	}

	@Override
	public void silentSelection() {
		delegate().silentSelection();
	}

	@Override
	public void loadCriteria() {
		delegate().loadCriteria();
	}

	/**
	 * Each overload maps to the delegate overload with the same parameter types; the
	 * three-argument forms differ only in whether the last argument is a flag or a column string.
	 */
	@Override
	public SelectDialogPanel getSelectDialogPanel(SelectDialogPanel parent, boolean editable, boolean linked) {
		return delegate().getSelectDialogPanel(parent, editable, linked);
	}

	@Override
	public SelectDialogPanel getSelectDialogPanel(SelectDialogPanel parent, boolean editable, String columns) {
		return delegate().getSelectDialogPanel(parent, editable, columns);
	}

	/**
	 * Detail panels are created by the delegate and returned unwrapped; a subclass that wants
	 * wrapped details must override every makeDetailPanel, openDetail, openDefaultDetail and
	 * makeEmptyDetailPanel variant.
	 */
	@Override
	public ViewPanel makeDetailPanel(String linkName) {
		return delegate().makeDetailPanel(linkName);
	}

	@Override
	public ViewPanel makeDetailPanel(LinkDesc linkDesc, boolean inTabbed) {
		return delegate().makeDetailPanel(linkDesc, inTabbed);
	}

	@Override
	public ViewPanel openDetail(String linkName, boolean controlDown) {
		return delegate().openDetail(linkName, controlDown);
	}

	@Override
	public ViewPanel openDetail(int index, boolean controlDown) {
		return delegate().openDetail(index, controlDown);
	}

	@Override
	public ViewPanel openDefaultDetail(boolean controlDown) {
		return delegate().openDefaultDetail(controlDown);
	}

	@Override
	public void setInner() {
		delegate().setInner();
	}

	@Override
	public boolean isInner() {
		return delegate().isInner();
	}

	/**
	 * The array reference is handed to the delegate as given, and getLinkDescs returns the
	 * delegate's reference unchanged.
	 */
	@Override
	public void setLinkDescs(LinkDesc[] linkDescs) {
		delegate().setLinkDescs(linkDescs);
	}

	@Override
	public LinkDesc[] getLinkDescs() {
		return delegate().getLinkDescs();
	}

	@Override
	public JButton[] getDetailButtons() {
		return delegate().getDetailButtons();
	}

	@Override
	public ViewPanel makeEmptyDetailPanel(LinkDesc linkDesc) {
		return delegate().makeEmptyDetailPanel(linkDesc);
	}

	@Override
	public void setInTabbed(boolean inTabbed) {
		delegate().setInTabbed(inTabbed);
	}

	@Override
	public void setRowSelection(int row) {
		delegate().setRowSelection(row);
	}

	@Override
	public void fillMaskPane(MaskPane.FillReason fillReason) {
		delegate().fillMaskPane(fillReason);
	}

	@Override
	public void resetTvp() {
		delegate().resetTvp();
	}

	@Override
	public void activateTab(String tabName) {
		delegate().activateTab(tabName);
	}

	@Override
	public ViewDescModifier getLinkModifier(String spec) {
		return delegate().getLinkModifier(spec);
	}

	@Override
	public ColumnDescModifier getLinkCdModifier(String spec) {
		return delegate().getLinkCdModifier(spec);
	}

	@Override
	public JPopupMenu getContextMenu() {
		return delegate().getContextMenu();
	}

	@Override
	public XTabbedPane getHorizontalTabbedPane() {
		return delegate().getHorizontalTabbedPane();
	}

	@Override
	public TabbedViewPanel getVerticalTabbedPane() {
		return delegate().getVerticalTabbedPane();
	}

	@Override
	public void storePanel() throws IOException {
		delegate().storePanel();
	}

	@Override
	public Optional<JTable> getOptionalJTable() {
		return delegate().getOptionalJTable();
	}

	@Override
	public boolean showPanel(ViewPanel viewPanel) {
		return delegate().showPanel(viewPanel);
	}

	@Override
	public MaskPane showColumn(String name) {
		return delegate().showColumn(name);
	}

	@Override
	public int getMaskType() {
		return delegate().getMaskType();
	}

	/**
	 * The copy buffers returned here can be passed back to doPaste, which forwards the same list
	 * reference to the delegate.
	 */
	@Override
	public List<CopyBuffer> doCopy() {
		return delegate().doCopy();
	}

	@Override
	public void copy() {
		delegate().copy();
	}

	@Override
	public void doPaste(List<CopyBuffer> copyBuffers, boolean noRowSelection, boolean bypassAccCtrl) {
		delegate().doPaste(copyBuffers, noRowSelection, bypassAccCtrl);
	}

	@Override
	public Importer doImport(boolean diff) {
		return delegate().doImport(diff);
	}

	@Override
	public void doExpand() {
		delegate().doExpand();
	}

	@Override
	public void doReduce() {
		delegate().doReduce();
	}

	@Override
	public int doInsert() {
		return delegate().doInsert();
	}

	@Override
	public void doConfirm() {
		delegate().doConfirm();
	}

	/**
	 * The int array returned is the delegate's; the two restoreSelection overloads forward
	 * separately, like the refresh pair.
	 */
	@Override
	public int[] saveSelection() {
		return delegate().saveSelection();
	}

	@Override
	public void clearSelection() {
		delegate().clearSelection();
	}

	@Override
	public void restoreSelection(boolean recursive) {
		delegate().restoreSelection(recursive);
	}

	@Override
	public void restoreSelection() {
		delegate().restoreSelection();
	}

	@Override
	public Action getAction(StdFunc.ActionType type) {
		return delegate().getAction(type);
	}

	@Override
	public JScrollPane getScrollPane() {
		return delegate().getScrollPane();
	}

	/**
	 * The three arguments reach the delegate in the same order and unchanged.
	 */
	@Override
	public void configureTable(boolean save, boolean scrollabel, int buttons) {
		delegate().configureTable(save, scrollabel, buttons);
	}

	@Override
	public void refreshSelected() {
		delegate().refreshSelected();
	}

	@Override
	public void restrictRefresh() {
		delegate().restrictRefresh();
	}

	@Override
	public ViewPanel getDetailPanel(String linkName) {
		return delegate().getDetailPanel(linkName);
	}

	@Override
	public void saveColumnLayout() {
		delegate().saveColumnLayout();
	}

	@Override
	public void saveColumnConfig() {
		delegate().saveColumnConfig();
	}

	@Override
	public void setTableVisible(boolean hasViewTable, boolean visible) {
		delegate().setTableVisible(hasViewTable, visible);
	}

	@Override
	public void openLinkDialog(LinkDesc linkDesc) {
		delegate().openLinkDialog(linkDesc);
	}

	@Override
	public boolean openContextMenu(MouseEvent event) {
		return delegate().openContextMenu(event);
	}

	@Override
	public DeepCopyDelete getDcd() {
		return delegate().getDcd();
	}

	/**
	 * Listeners are registered on the delegate, so removal works through either this wrapper or
	 * the delegate directly, whichever the caller holds.
	 */
	@Override
	public void addViewPanelListener(ViewPanelListener listener) {
		delegate().addViewPanelListener(listener);
	}

	@Override
	public void removeViewPanelListener(ViewPanelListener listener) {
		delegate().removeViewPanelListener(listener);
	}

	@Override
	public int doHistory(String remark) {
		return delegate().doHistory(remark);
	}

	@Override
	public void showSelectOn() {
		delegate().showSelectOn();
	}

	@Override
	public void preventDefaultLink() {
		delegate().preventDefaultLink();
	}

	@Override
	public void setEditable(boolean editable) {
		delegate().setEditable(editable);
	}

	/**
	 * Property listeners are keyed by name in the delegate; adding and removing must use the same
	 * name and listener instance.
	 */
	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		delegate().addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		delegate().removePropertyChangeListener(propertyName, listener);
	}

}
