package xcnf.core.view.panel;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.Messages;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.JTables;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.SortGridColumnModel;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectDialog;
import xcnf.core.view.select.SimpleSelectDialogPanel;
import xcnf.core.view.table.ViewTable;

/**
 * Swing panel for one configurable view: a data table, an optional filter panel and an optional
 * horizontal tabbed pane of masks, placed in a split pane below the table. It also handles the
 * save, layout, sort, filter and select dialogs. All user prompts must run on the event dispatch
 * thread.
 */
public class SimpleViewPanel extends JPanel implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory>
{
	private static final String[] ASK_FOR_SAVE_OPTIONS;

	@ConfigurableField(editor = EditorDouble.class, optional = true, label = "Resize Weight")
	@EditorDouble.EdOptsDouble(dflt = 1)
	private double resizeWeight = 1.0;
	
	private JPanel mainPanel;
	private JPanel innerMainPanel;
	private JInternalFrame parentFrame;
	private JDialog parentDialog;
	
	private ViewModel myViewModel;
	private ViewTable cnfDataTable;
	protected GridColumnModel myColumnModel;
	protected LinkDesc defaultLink;
	
	private ViewDesc myViewDesc;
	
	protected JPanel tablePane;
	
	/** Indicates whether or not this view has been modified. */
	protected boolean modified;

	protected JSplitPane splitPane;
	
	protected FilterPanel myFilterPanel;
	
	protected CnfTableDialog myCnfTableDialog;
	
	protected CnfView myCnfView;
	private CnfView myCnfViewSelect;
	
	private CnfView myCnfSelect;
	protected CnfMaskDialog myCnfMaskDialog;
	protected CnfMaskDialog myCnfSelectDialog;
	private SimpleSelectDialogPanel selectDialogPanel;
	private SelectDialog selectDialog;
	
	private CnfView myCnfViewSort;
	private ViewModel mySortModel;
	private CnfTableDialog myCnfSortDialog;
	
	private final Map<StdFunc.ActionType, Action> menuActions = new EnumMap<>(StdFunc.ActionType.class);
	private boolean rebuildSelectPane;
	protected boolean ignoreCheckForSaveDetail;

	private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

	private void updateTabbedPane() {
		final XTabbedPane ht = buildTabbedPane();
		// There are three cases: the tabbed pane has disappeared, it has just appeared, or it was
		// already shown and is replaced. A null ht with no previous pane leaves the layout as it
		// is.
		if (ht == null) {
			// Tabbed Pane has become invisible, or still is invisible.
			if (getHorizontalTabbedPane() != null) {
				// Tabbed Pane has become invisible.
				splitPane.remove(tablePane);
				mainPanel.remove(splitPane);
				mainPanel.add(tablePane, BorderLayout.CENTER);
			}
		}
		else if (getHorizontalTabbedPane() == null) {
			// Tabbed Pane is visible now, but was invisible before.
			mainPanel.remove(tablePane);
			// The split pane is created lazily and reused afterwards. The resize weight is applied
			// only when it is created.
			if (splitPane == null) {
				makeSplitPane(
						myViewDesc.isHorizontalSplit() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
				splitPane.setResizeWeight(resizeWeight);
			}
			splitPane.setTopComponent(tablePane);
			splitPane.setBottomComponent(ht.getComponent());
			
			mainPanel.add(splitPane, BorderLayout.CENTER);
		}
		else {
			// Tabbed pane is and remains visible.
			setHorizontalTabbedPane(ht);
			if (splitPane != null) {
				// Replace old tabbed pane.
				splitPane.setBottomComponent(getHorizontalTabbedPane().getComponent());
			}
			else {
				// Split pane was not used. Restore split pane view.
				mainPanel.removeAll();
				mainPanel.add(getHorizontalTabbedPane().getComponent(), BorderLayout.CENTER);
			}

			addTabbedPaneListener();
		}
		// Stores the new pane in every case, including null, so the branches above can compare it
		// against the previous state next time.
		setHorizontalTabbedPane(ht);
		fillMaskPane(MaskPane.FillReason.LOAD_PANE);
		if (parentFrame != null) {
			// fix the problem that JInternalFrame does not display tabbed pane after adding it
			parentFrame.pack();
		}
		if (parentDialog != null) {
			// fix the problem that JDialog does not display tabbed pane after adding it
			parentDialog.pack();
		}
	}

	@Override
	public final boolean stopEditing() {
		return EditorControl.stopEditing();
	}

	public final boolean stopEditingAndRequestFocus() {
		boolean result = stopEditing();
		if (result) {
			getOptionalJTable().ifPresent(JTable::requestFocusInWindow);
		}
		return result;
	}

	@Override
	public final boolean checkForModification() {
		if ((getVerticalTabbedPane() != null && getVerticalTabbedPane().checkForModification())
				|| (getHorizontalTabbedPane() != null && getHorizontalTabbedPane().checkForModification())) {
			return true;
		}
		if (getViewModel().isModified()) {
			return true;
		}
		return getViewDesc().isInternalLayoutModified() && XCNFSettings.getInstance().isLayoutQuestion();
	}

	@Override
	public Viewlet.SaveType checkForSave(final boolean reload) {
		if (!EditorControl.stopEditing()) {
			return Viewlet.SaveType.CANCEL;
		}
		if (getVerticalTabbedPane() != null && checkVerticalTabbedPaneForSave(reload) == Viewlet.SaveType.CANCEL) {
			// vertical tabbedPane has been canceled for some reason...
			return Viewlet.SaveType.CANCEL;
		}
		if (getHorizontalTabbedPane() != null && checkHorizontalTabbedPaneForSave(reload) == Viewlet.SaveType.CANCEL) {
			// horizontal tabbedPane has been canceled for some reason...
			return Viewlet.SaveType.CANCEL;
		}
		// The order matters. Editing is stopped first, then both tabbed panes are asked, then the
		// data, then the layout. Any CANCEL ends the chain at once, so later prompts are never
		// shown.
		Viewlet.SaveType std;
		// "std" is the save type of the data in the view.
		if ((std = checkForSaveData(reload)) == Viewlet.SaveType.CANCEL) {
			// canceled
			return Viewlet.SaveType.CANCEL;
		}
		
		// The layout is only checked when not reloading.
		if (!reload && checkForSaveLayout() == Viewlet.SaveType.CANCEL) {
			return Viewlet.SaveType.CANCEL;
		}
		return std;
	}

	private Viewlet.SaveType checkForSaveData(final boolean reload) {
		if (!ignoreCheckForSaveDetail && isModified()) {
			throwIllegalStateExceptionIfNotOnEventDispatchThread();
			String q = MessageFormat.format(Messages.i18n("XCNFCORE410"), getTitle());
			int opt = JOptionPane.showOptionDialog(getComponent(), q, Messages.i18n("XCNFCORE411"), 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, ASK_FOR_SAVE_OPTIONS, ASK_FOR_SAVE_OPTIONS[0]);
			return switch(opt) {
				case JOptionPane.YES_OPTION -> {
					yield doCommitData();
				}
				case JOptionPane.NO_OPTION -> {
					// On reload, "no" discards the changes by refreshing now, with the selection
					// re-saved and an empty condition. NONE is returned because the refresh has
					// already happened.
					if (reload) {
						resaveSelection();
						refresh(false, true, Condition.of());
						yield Viewlet.SaveType.NONE;
					}
					else {
						yield Viewlet.SaveType.REFRESH;
					}
				}
				case JOptionPane.CANCEL_OPTION -> {
					yield Viewlet.SaveType.CANCEL;
				}
				// Closing the option dialog returns CLOSED_OPTION (-1), which is treated like
				// cancel.
				default -> {
					yield Viewlet.SaveType.CANCEL;
				}
			};
		}
		// When nothing needs saving, a reload still reports REFRESH so the caller reloads the
		// data. Without a reload it reports NONE.
		return reload ? Viewlet.SaveType.REFRESH : Viewlet.SaveType.NONE;
	}

	/**
	 * A commit canceled by the user comes back as CANCEL, so the whole save check stops. Other
	 * runtime exceptions from the commit propagate.
	 */
	private Viewlet.SaveType doCommitData() {
		try {
			doCommitOnTopPanel();
			return Viewlet.SaveType.SAVE;
		}
    	catch (CommitCanceledException exc) {
			Loggers.logHandledThrowable(logger, exc);
    		return Viewlet.SaveType.CANCEL;
    	}
	}

	protected Viewlet.SaveType checkForSaveLayout() {
		if (!XCNFSettings.getInstance().isLayoutQuestion()) {
			return Viewlet.SaveType.NONE;
		}
		if (getViewDesc().isInternalLayoutModified()) {
			throwIllegalStateExceptionIfNotOnEventDispatchThread();
			String q = "Möchten Sie die Layout-Änderungen in "+getTitle()+" sichern?";
			int opt = JOptionPane.showConfirmDialog(getComponent(), q, "Layoutsicherung", 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			return switch(opt) {
				case JOptionPane.YES_OPTION -> {
					doSaveLayout();
					yield Viewlet.SaveType.SAVE;
				}
				case JOptionPane.NO_OPTION -> {
					// Reset the layout to the stored profile.
					doLoadLayout(ViewContexts.getLayoutProfileFor(getViewContext()));
					doSaveLayout();
					yield Viewlet.SaveType.REFRESH;
				}
				case JOptionPane.CANCEL_OPTION -> {
					yield Viewlet.SaveType.CANCEL;
				}
				default -> {
					yield Viewlet.SaveType.CANCEL;
				}
			};
		}
		return Viewlet.SaveType.NONE;
	}

	private void throwIllegalStateExceptionIfNotOnEventDispatchThread() {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException(String.format(
					"Discouraged request for user input while not on EventDispatchThread. Context view name: %s",
					getViewName()));
		}
	}

	/** 
	 * @return <code>true</code> when closing has been canceled.
	 */
	@Override
	public boolean checkForSaveOnClose() {
		if (!EditorControl.stopEditing()) {
			return true;
		}
		// checkForSave already stops editing. This extra check returns early with "canceled",
		// meaning true.
		return checkForSave(false)==Viewlet.SaveType.CANCEL;
	}

	@Override
	public boolean isModified()
	{
		return modified;
	}
	
	/**
	 * @return <code>true</code> when this view or an embedded sub view is modified.
	 */
	@Override
	public final boolean isModifiedRecursive()
	{
		if (isModified()) {
			return true;
		}
		
		TabbedViewPanel tvp = getVerticalTabbedPane();
		if (tvp!=null) {
			if (tvp.isAnyModifiedRecursive()) {
				return true;
			}
		}
		
		XTabbedPane xtp = getHorizontalTabbedPane();
		if (xtp!=null) {
			if (xtp.isAnyModifiedRecursive()) {
				return true;
			}
		}
		return false;
	}

	protected void setModified(final boolean newValue)
	{
		final boolean oldValue = modified;
		// The "modified" property change fires only on a real change, so listeners never see
		// duplicate events.
		if (newValue != oldValue)
		{
			this.modified = newValue;
			firePropertyChange("modified", oldValue, newValue);
		}
	}

	/**
	 * Copies the value of the selected cell one row down (<code>ctrl-down</code>)
	 * or one row up (<code>ctrl-up</code>). With <code>alt</code> pressed as well,
	 * {@link Integer} values are incremented by one.
	 * Has no effect when the target cell is not editable. 
	 * @param event key-event.
	 */
	private void copyCell(final KeyEvent event)
	{
		int code = event.getKeyCode();
		if (event.isControlDown() && (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP))
		{
			event.consume();
			if (!stopEditing()) {
				return;
			}
			JTable table = getOptionalJTable().orElseThrow();
			int viewRowIndex = table.getSelectedRow();
			if (viewRowIndex == -1) {
				return;
			}
			int viewColumnIndex = table.getSelectedColumn();
			if (viewColumnIndex == -1) {
				return;
			}
			
			int nextViewRowIndex;
			if (code == KeyEvent.VK_DOWN)
			{
				nextViewRowIndex = viewRowIndex + 1;
				if (nextViewRowIndex >= table.getRowCount()) {
					return;
				}
			}
			else
				// == KeyEvent.VK_UP:
			{
				nextViewRowIndex = viewRowIndex - 1;
				// Moving up from row 0 gives -1 and stops. Moving down past the last row is caught
				// above.
				if (nextViewRowIndex <= -1)
					return;
			}
			// check cell editability
			int nextModelRowIndex = table.convertRowIndexToModel(nextViewRowIndex);
			int modelColumnIndex = table.convertColumnIndexToModel(viewColumnIndex);
			if (!myViewModel.isCellEditable(nextModelRowIndex, modelColumnIndex)) {
				return;
			}
			
			// copy contents
			Object value = table.getValueAt(viewRowIndex, viewColumnIndex);
			
			// increment?
			if (event.isAltDown() && value instanceof Integer)
			{
				Integer intVal = (Integer) value;
				// Only Integer values are incremented with alt. For example, 7 becomes 8 in the
				// target cell; other types are copied unchanged.
				value = intVal + 1;
			}
			table.setValueAt(value, nextViewRowIndex, viewColumnIndex);
			// make the contents visible
			JTables.selectViewRowOf(table, nextViewRowIndex, viewColumnIndex);
			table.requestFocus();
		}
	}

	protected void doConfigTable() {
		if (!stopEditing()) {
			return; 
		}
		saveColumnLayout();
		// The table dialog is built once and reused. Its OK action drops the cached select panel
		// so it is rebuilt with the new columns, and it rebuilds the select view only if one
		// existed.
		if(myCnfTableDialog == null)
		{
			AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
			CnfTableDialog.OKAction configAction = () -> {
				selectDialogPanel = null;
				if (myCnfViewSelect != null) {
					myCnfViewSelect = makeCnfViewSelect();
				}
				configureTable(false, myCnfTableDialog.isScrollable(), myCnfTableDialog.getButtons());
			};
			myCnfTableDialog = new CnfTableDialog(1, configAction, myViewDesc,
					cds, myCnfView, true, isScrollbarFlagVisible());
			myCnfTableDialog.setTitle(Labels.configTableTitle());
		}
		Utilities.centerDialogToReference(myCnfTableDialog, getComponent());
		myCnfTableDialog.setVisible(true);
	}

	protected boolean isScrollbarFlagVisible() {
		return true;
	}

	@Override
	public final void configureTable(
			final boolean save, final boolean scrollable, final int buttons) {
		if (save) {
			saveColumnLayout();
		}
		// Layout panes according to scrollable flag.
		cnfDataTable.configure(myColumnModel);
		layoutDataTable();
		rebuildScrollPane(scrollable);
		rebuildButtons(buttons);
		rebuildSelectPane = true;
	}

	private void doConfigMask()
	{
		// A new mask config view and dialog are built each time, before editing is stopped. If
		// stopEditing fails, they are simply discarded.
		myCnfView = makeColumnCnfView();
		myCnfMaskDialog = new CnfMaskDialog(ViewPanels.getOwnerOf(this), this, myCnfView);
		if(!stopEditing())
			return;


		Utilities.centerDialogToReference(myCnfMaskDialog, getComponent());
		myCnfMaskDialog.setVisible(true);
		if (!myViewDesc.isTabbedPane()) {
			return;
		}
		// If global view / TabbedPane settings have been changed rebuild / layout Tabbed Pane (may become invisible):
		updateTabbedPane();
		// If the TabbedPane is (still or again) visible: Make the current selection visible in the (possibly new) mask panes:
		if (getHorizontalTabbedPane() == null) {
			return;
		}
		getHorizontalTabbedPane().getTabbedPane().ifPresent(xtp -> {
			// Make current table-selection visible in tabbed Pane:
			final int index = xtp.getSelectedIndex();
			// Re-selecting the current tab index forces the mask panes to refill for the current
			// selection after the rebuild.
			if (index != -1 && index < xtp.getTabCount()) {
				xtp.setSelectedIndex(index);
				fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
			}
		});
	}

	private void doConfigSelect() {
		if(!stopEditing())
			return;
		
		if(myCnfSelectDialog == null) {
			makeCnfSelectDialog();
		}
		myCnfSelectDialog.setVisible(true);
	}

	private void doOrderBy(
			final boolean reverse) {
		if(!stopEditing())
			return;
		
		// Saving the selection before the sort dialog or revert, and restoring it after, keeps the
		// selected row across the reorder. This only works if nothing between them calls
		// saveSelection again.
		saveSelection(); // To restore selection, modified from resorting, see restoreSelection below...
		if(reverse)
			revertSort();
		else
		{
			if(myCnfSortDialog == null)
			{
				makeCnfSortDialog();
			}

			Utilities.centerDialogToReference(myCnfSortDialog, getComponent());
			myCnfSortDialog.setVisible(true);
			myCnfSortDialog.dispose();
		}
		restoreSelection();
	}

	private void makeCnfViewSort()
	{
		final AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		final SortGridColumnModel sortGridModel = new SortGridColumnModel(
				getViewContext(), cds, GridColumnModel.Type.SORT);
		sortGridModel.setModel(myViewModel);
		sortGridModel.init();
		myCnfViewSort = makeConfViewSort(sortGridModel);
		mySortModel = myCnfViewSort.getGridModel();
	}

	/**
	 * The sort view is rebuilt inside the OK action, so the latest dialog state is read before
	 * persistentSort applies it.
	 */
	private void makeCnfSortDialog() {
		if (myCnfViewSort == null) {
			makeCnfViewSort();
		}
		AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		final CnfTableDialog.OKAction sortAction = () -> {
			makeCnfViewSort();
			// Make the chosen sort persistent:
			persistentSort(mySortModel);
		};
		myCnfSortDialog = new CnfTableDialog(3, sortAction, myViewDesc, 
				cds, myCnfViewSort, false, true);
	}

	protected void revertSort() {
		myViewModel.revertSort();
		sortOnLoad();
		cnfDataTable.resetHeader();
	}

	protected CnfView makeConfViewSort(final ViewModel model) {
		return new CnfViewSort(myViewModel, model, CnfView.TabFilter.TAB_MASK, null);
	}

	/**
	 * Applies the sort described by the given sort model to the view model.
	 * @param sortModel model holding the columns to sort by.
	 */
	protected void persistentSort(final ViewModel sortModel) {
		sortModel.setExpanded(false);
		
		// apply only if sort has been made available
		// by action (menu, toolbar). At this time it
		// is irrelevant whether the actions are enabled
		// or disabled:
		final boolean applyOnlyIfSortHasBeenMadeAvailabe = menuActions.containsKey(StdFunc.ActionType.SORT);
		
		if (applyOnlyIfSortHasBeenMadeAvailabe) {
			// Staggered by sort order index:
			for (int i = sortModel.getRowCount()-1;i>=0;i--){
				// Rows of the sort model may be wrapped views. They are mapped to the innermost
				// base row so the column desc is looked up in the GridColumnModel underneath.
				int baseIndex = ViewModels.getInnermostBaseRow(sortModel, i);
				AbstractColumnDesc columnDesc = ((GridColumnModel) ViewModels.getInnermostViewModel(sortModel)).getColumnDescOfRow(baseIndex);
				doPersistentSortColumn(columnDesc);
			}
		}
	}

	protected void doPersistentSortColumn(final AbstractColumnDesc columnDesc) {
		int columnIndex = myViewModel.findColumn(columnDesc.getColumnName());
		// The negated sortDesc is passed, which suggests the argument means ascending. Do not flip
		// it without checking ViewModel.sort.
		myViewModel.sort(columnIndex, !columnDesc.sortDesc, columnDesc.sortCtrl, false);
	}

	private void doConfigFilter() {
		if(myFilterPanel == null || !stopEditing())
			return;
		
		final AbstractColumnDesc[] columnDescs = myViewModel.getAllColumnDescs();
		GridColumnModel filterGridModel = new GridColumnModel(
				getViewContext(), columnDescs, GridColumnModel.Type.FILTER);
		filterGridModel.init();

		CnfView cnfView = new CnfView(null, myViewModel, filterGridModel, CnfView.TabFilter.TAB_MASK, false);
		
		final CnfTableDialog.OKAction filterAction = this::configFilter;
		final CnfTableDialog filterDialog = new CnfTableDialog(4, 
				filterAction, myViewDesc, columnDescs,  cnfView, false, true);
		Utilities.centerDialogToReference(filterDialog, getComponent());
		filterDialog.setVisible(true);
		filterDialog.dispose();
	}
	
	private void resizeParentFrame(Dimension dim) {
		boolean maximized = false;
		// Records whether the selected internal frame was maximized, because pack resets that. The
		// state is put back afterwards, and a veto is only logged.
		JDesktopPane desktopPane = XcnfInternalFrame.getDesktop();
		if (desktopPane != null) {
			JInternalFrame selectedFrame = desktopPane.getSelectedFrame();
			maximized = selectedFrame != null && selectedFrame.isMaximum();
		}

		parentFrame.setPreferredSize(dim);
		parentFrame.pack();
		parentFrame.repaint();
		if(desktopPane != null) {
			JInternalFrame frame = desktopPane.getSelectedFrame();
			if(frame != null && frame.isMaximum() != maximized) {
				try {
					frame.setMaximum(maximized);
				} catch (PropertyVetoException exc) {
					Loggers.logIgnoredThrowable(logger, exc);
				}
			}
		}
	}

	private void configFilter() {
		if(myFilterPanel == null)
			return;

		
		// retain the internal view size because of loadUsr() might have changed it.
		Dimension dim = null;
		if(parentFrame != null) {
			dim = parentFrame.getSize();
		} 
		else
		if(parentDialog != null) {
			dim = parentDialog.getSize();
		}
		
		// filter panels
		if (myFilterPanel instanceof SimpleFilterPanel) {
			SimpleFilterPanel sfp = (SimpleFilterPanel) myFilterPanel;
			sfp.loadUsr();
			if(innerMainPanel != null) {
				innerMainPanel.remove(myFilterPanel.getFilterPanelComponent());
				// The filter panel is replaced by a copy after loadUsr, and the old component is
				// removed first so only one sits in NORTH.
				myFilterPanel = sfp.copy();
				innerMainPanel.add(myFilterPanel.getFilterPanelComponent(), BorderLayout.NORTH);
				innerMainPanel.revalidate();
				innerMainPanel.repaint();
			}
		}

		if (parentFrame != null) {
			resizeParentFrame(dim); // restore original size
		} else
		if(parentDialog != null) {
			parentDialog.setPreferredSize(dim);
			parentDialog.pack();
			parentDialog.repaint();
		}
	}

	/**
	 * Shows the {@link SelectDialog} that allows to create select arguments.
	 * @return <code>true</code> when canceled.
	 */
	protected boolean doSelect() {
		boolean isCancelled = true;
		if (!stopEditing()) {
			return isCancelled;
		}

		// Check that the data has been saved before selecting
		if (checkForSave(true)==Viewlet.SaveType.CANCEL) {
			return true;
		}
		
		if (myCnfSelectDialog == null) {
			makeCnfSelectDialog();
		}
		// makeSelectDialog may leave selectDialog null, which counts as cancelled. The dialog is
		// disposed and cleared after each use, so it is always rebuilt.
		makeSelectDialog(null, true, false);
		if (selectDialog != null) {
			
			selectDialogPanel.reload();
			
			Utilities.centerDialogToReference(selectDialog, Global.getMainFrame());
			selectDialog.setVisible(true);
			isCancelled = selectDialog.isCancelled();
		
			selectDialog.dispose();
			selectDialog = null;
		}
		else {
			isCancelled = true;
		}
		updateButtonAndActionStatus();
		return isCancelled;
	}

	protected boolean anySelectOn() {
		AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		if (isAnyEnabled(cds)) {
			return true;
		}
		SelectorDesc[] sds = myViewModel.getAllSelectorDescs();
		if (sds != null && isAnyEnabled(sds)) {
			return true;
		}
		// Check link visible:
		List<SelectorDesc> lds = myViewModel.getLinkSelectorDescs();
		if (lds != null && isAnyEnabled(lds.stream())) {
			return true;
		}
		int max = myViewDesc.getSelectMax();
		// A selectMax of -1 means no limit. When the base row count reaches the limit, a select is
		// reported as active.
		if (max != -1 && myViewModel.getBaseModel().getRowCount() >= max) {
			return true;
		}
		return false;
	}

	private static boolean isAnyEnabled(final Stream<? extends EditDesc> editDescs) {
		return editDescs.anyMatch(EditDesc::isEnabled);
	}

	private static boolean isAnyEnabled(final EditDesc[] editDescs) {
		return isAnyEnabled(Arrays.stream(editDescs));
	}

	@Override
	public final void showSelectOn() {
		updateButtonAndActionStatus();
	}

	protected ViewPanel doOpen(final boolean forceDialog)
	{
		if (!stopEditing()) {
			return null;
		}

		// Returns null when editing cannot stop or when no default link is set.
		return defaultLink != null ? openDetail(defaultLink, forceDialog) : null;
	}
	
	private void makeCnfSelectDialog() {
		if (myCnfSelect == null) {
			makeCnfSelects();
		}
		
		myCnfSelectDialog = new CnfMaskDialog(ViewPanels.getOwnerOf(this), this, myCnfSelect);
	}

	private void makeCnfSelects() {
		myCnfSelect = makeCnfSelectCnf();
		myCnfViewSelect = makeCnfViewSelect();
	}

	/** 
	 * Thrown when changes are to be saved and commit is canceled.
	 */
	public static final class CommitCanceledException
	extends RuntimeException
	{
		private static final long serialVersionUID = 1L;		
		
		private CommitCanceledException(final String msg)
		{
			super(msg);
		}		

		private CommitCanceledException(final Throwable e)
		{
			super(e);
		}		
	}


}
