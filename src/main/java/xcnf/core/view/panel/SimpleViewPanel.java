package xcnf.core.view.panel;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

import jiconfont.IconCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import xcnf.core.Labels;
import xcnf.core.Messages;
import xcnf.core.context.ViewContext;
import xcnf.core.view.CopyDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.link.LinkForwardingDiscriminator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelHelper;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.AbstractOkCancelCmdPanel;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectDialog;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SimpleSelectDialogPanel;
import xcnf.core.view.table.ViewTable;

public class SimpleViewPanel extends JPanel implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

	private static final String CHANGE_ACTION_KEY = "Change";
	private static final String SHOW_ACTION_KEY = "Show";
	private static final String COMPARE_ACTION_KEY = "Compare";
	private static final String DELETE_ACTION_MAP_KEY = "delete";
	private static final String SAVE_ACTION_MAP_KEY = "save";
	private static final String INSERT_ACTION_MAP_KEY = "insert";
	private static final String REFRESH_ACTION_MAP_KEY = "refresh";

	public static final class ProfileSelectionCmdPanel extends AbstractOkCancelCmdPanel {
		private static final long serialVersionUID = 1L;

		@ConfigurableConstructor
		public ProfileSelectionCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
			super(viewPanel);
		}

		public Optional<Integer> getResult() {
			if (isCancelled()) {
				return Optional.empty();
			}
			// An empty selection yields 0 rather than an empty Optional. An empty Optional
			// therefore means only that the dialog was cancelled.
			if (ViewPanels.isSelectionEmpty(getViewPanel())) {
				return Optional.of(Integer.valueOf("0"));
			}
			// Reads PROFILE_NR from the model row mapped from the selected view row, so the value
			// is correct even when the table is sorted.
			return Optional.of((Integer) ViewModels.getValueAt(getViewPanel().getViewModel(), ViewPanels.selectedModelRowOf(getViewPanel()), "PROFILE_NR", Integer.class));
		}

		@Override
		protected boolean onCancel() {
			return true;
		}

		@Override
		protected boolean onOk() {
			return true;
		}

	}

	private static final Map<StdFunc.ActionType, String> BUTTON_LABELS = new EnumMap<>(StdFunc.ActionType.class);
	private static final Map<StdFunc.ActionType, IconCode> BUTTON_ICONS;
	private static final String[] ASK_FOR_SAVE_OPTIONS;

	/**
	 * Number of rows the selection jumps on Ctrl+Up or Ctrl+Down.
	 */
	private static final int ROWS_TO_MOVE_ON_STRG_UP_OR_DOWN = 10;
	private static final String FULL_VALIDATION_TITLE = "Gesamt-Validierung";
	private static final String ROW_VALIDATION_TITLE = "Zeilen-Validierung";
	/**
	 * The error count is left-aligned in a five-character field, so the warnings column stays
	 * aligned for counts of up to five digits.
	 */
	private static final String VALIDATION_INFO = "Fehler: %-5s Warnungen: %s";
	private static final int DEFAULT_SCROLL_PANE_HEIGHT = 10;
	private static final int DEFAULT_SCROLL_PANE_WIDTH = 10;

	@ConfigurableField(editor = EditorBoolean.class, optional = true, jsonField = "safelyRestoreSelectionOnCommit", label = "Beim Speichern Zeilenmarkierung beibehalten: ", description = "Nach dem Speichern Zeilenmarkierung wiederherstellen oder wenn möglich erste Zeile auch wenn die Auswahl intern vorübergehend aufgehoben wird.")
	@EditorBoolean.EdOptsBool
	private boolean safelyRestoreSelectionOnCommit;

	protected static final class ValueDesc {
		/**
		 * -1 marks that no invalid row has been found yet. The same applies to warningRow.
		 */
		int invalidRow = -1;
		int warningRow = -1;
		int errorCount;
		int warningCount;
	}

	protected enum DeleteWarningResult {
		CANCEL,
		DELETE_WITH_USER_WARNING,
		DELETE_WITHOUT_USER_WARNING;

		/**
		 * Maps true to DELETE_WITH_USER_WARNING and false to DELETE_WITHOUT_USER_WARNING. CANCEL
		 * is never returned from here.
		 */
		public static DeleteWarningResult forUserWarinigFlag(final boolean userWarning) {
			return userWarning ? DELETE_WITH_USER_WARNING : DELETE_WITHOUT_USER_WARNING;
		}
	}

	@ConfigurableField(editor = EditorDouble.class, optional = true, label = "Resize Weight")
	@EditorDouble.EdOptsDouble(dflt = 1.0)
	private double resizeWeight = 1.0D;

	@ConfigurableField(editor = EditorBoolean.class, optional = true, jsonField = "disableTableSort", label = "Sortieren der Tabelle abschalten?")
	@EditorBoolean.EdOptsBool
	protected boolean disableTableSort;

	private final transient Map<String, Object> contextObjectMap = new HashMap<>();

	private JPanel mainPanel;
	private JPanel innerMainPanel;
	private transient ViewPanelEvent viewPanelEvent;
	private int previousRow = -1;
	private boolean abortedChange;
	private JInternalFrame parentFrame;
	private JDialog parentDialog;
	private String parentId;
	private ViewPanel masterPanel;
	private MouseAdapter masterListener;
	private ViewModel myViewModel;
	private ViewTable cnfDataTable;
	protected GridColumnModel myColumnModel;
	protected LinkDesc[] linkDescs;
	protected LinkDesc defaultLink;
	private boolean cascadeCopy;
	private boolean cascadeDelete;
	/**
	 * Memoized, so the copy description is built on first access and never rebuilt, even if the
	 * view description or model changes later.
	 */
	private final Supplier<Optional<CopyDesc>> optionalCopyDescSupllier = Suppliers.memoize(this::makeOptionalCopyDesc);
	private ViewDesc myViewDesc;
	protected ActionHandler actionHandler;
	private TabbedViewPanel verticalTabbedPane;
	protected JPanel contextPanel;
	protected JScrollPane scrollPane;
	protected JPanel tablePane;
	protected boolean modified;
	private final JLabel modifiedLabel = new JLabel();
	private boolean modifiedLabelEnabled = true;
	protected int rowCount;
	protected JLabel rowCountLabel;
	private XTabbedPane horizontalTabbedPane;
	protected JSplitPane splitPane;
	private JButton[] detailButtons = new JButton[0];
	protected AbstractCmdPanel myCmdPanel;
	protected FilterPanel myFilterPanel;
	private JPanel detailPanel;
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
	/**
	 * -1 means no context has been set. It is then not passed on to a newly created select dialog
	 * panel.
	 */
	private long myContext = -1L;
	private final Map<StdFunc.ActionType, Action> menuActions = new EnumMap<>(StdFunc.ActionType.class);
	protected final Map<StdFunc.ActionType, JButton> menuButtons = new EnumMap<>(StdFunc.ActionType.class);
	protected JPanel buttonPanel;
	private JPopupMenu contextMenu;
	private boolean inner;
	private Point point;
	private boolean inTabbed;
	private boolean rebuildSelectPane;
	protected SavedSelection savedSelection = SavedSelection.emptySelection();
	private DeepCopyDelete deepCopyDelete;
	private final List<ViewPanel> additionalLinkedPanels = new ArrayList<>();
	private Creator creator;
	protected boolean ignoreCheckForSaveDetail;
	protected boolean isValueChanging;
	private boolean isTableChanging;
	private boolean preventDefaultLink;
	private JLabel contextMenuTitel;
	/**
	 * Memoized like the copy description: the header is built once, on first access, and reused
	 * from then on.
	 */
	private final Supplier<Optional<ViewPanelHeader>> headerSupplier = Suppliers.memoize(this::buildOptionalViewHeader);

	/**
	 * The lambda reads myViewDesc and myViewModel only on the first get(). Calling it before both
	 * are set captures whatever values they hold at that moment, possibly null, for good.
	 */
	protected final Supplier<CopyParams> copyParamsSupplier = Suppliers.memoize(() -> new CopyParams(this, myViewDesc, myViewModel));

	/**
	 * Caches one discriminator per link name for the lifetime of this panel. The loader throws
	 * IllegalArgumentException for any link whose type is not 11, and the cache surfaces that as
	 * an unchecked load failure to the caller.
	 */
	private final LoadingCache<String, LinkForwardingDiscriminator> linkNameToLinkForwardingDiscriminatorCache = CacheBuilder.newBuilder().build(new CacheLoader<String, LinkForwardingDiscriminator>() {
		@Override
		public LinkForwardingDiscriminator load(final String linkName) {
			final LinkDesc linkDesc = LinkDescs.getLinkDesc(SimpleViewPanel.this, linkName);
			// only forwarding links (type 11) have a discriminator
			Preconditions.checkArgument(linkDesc.getLinkType() == 11);
			return new LinkForwardingDiscriminator(SimpleViewPanel.this, linkDesc);
		}
	});

	static {
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_TABLE, Labels.configTableLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_FILTER, Labels.configFilterLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_MASK, Labels.configMaskLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_SELECT, Labels.configSelectLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SORT, Labels.orderByLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SELECT, Labels.searchLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.EXPORT, Labels.exportLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.IMPORT, Labels.importLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.COPY, Labels.copyLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.PASTE, Labels.pasteLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.INSERT, Labels.insertLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.INSERT_COPY, Labels.insertCopyLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.DELETE, Labels.deleteLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SAVE, Labels.saveLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SAVE_LAYOUT, Labels.saveLayoutLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.REFRESH, Labels.refreshLabel());
		BUTTON_ICONS = new EnumMap<>(StdFunc.ActionType.class);
		BUTTON_ICONS.put(StdFunc.ActionType.CONFIG_TABLE, Labels.ICON_CONFIG_TABLE);
		BUTTON_ICONS.put(StdFunc.ActionType.CONFIG_FILTER, Labels.ICON_CONFIG_FILTER);
		BUTTON_ICONS.put(StdFunc.ActionType.CONFIG_MASK, Labels.ICON_CONFIG_MASK);
		BUTTON_ICONS.put(StdFunc.ActionType.SORT, Labels.ICON_ORDER_BY);
		BUTTON_ICONS.put(StdFunc.ActionType.SELECT, Labels.ICON_SEARCH);
		BUTTON_ICONS.put(StdFunc.ActionType.EXPORT, Labels.ICON_EXPORT);
		BUTTON_ICONS.put(StdFunc.ActionType.IMPORT, Labels.ICON_IMPORT);
		BUTTON_ICONS.put(StdFunc.ActionType.COPY, Labels.ICON_COPY);
		BUTTON_ICONS.put(StdFunc.ActionType.PASTE, Labels.ICON_PASTE);
		BUTTON_ICONS.put(StdFunc.ActionType.INSERT, Labels.ICON_INSERT);
		BUTTON_ICONS.put(StdFunc.ActionType.INSERT_COPY, Labels.ICON_INSERT_COPY);
		BUTTON_ICONS.put(StdFunc.ActionType.DELETE, Labels.ICON_DELETE);
		BUTTON_ICONS.put(StdFunc.ActionType.SAVE, Labels.getSaveIcon());
		BUTTON_ICONS.put(StdFunc.ActionType.SAVE_LAYOUT, Labels.ICON_SAVE_LAYOUT);
		BUTTON_ICONS.put(StdFunc.ActionType.REFRESH, Labels.ICON_REFRESH);
		BUTTON_ICONS.put(StdFunc.ActionType.XLSX_EXPORT, Labels.ICON_XLSX_EXPORT);
		BUTTON_ICONS.put(StdFunc.ActionType.HELP, Labels.ICON_HELP);
		ASK_FOR_SAVE_OPTIONS = new String[] {Messages.i18n("XCNFCORE412"), Messages.i18n("XCNFCORE413"), Messages.i18n("XCNFCORE414")};
	}


	@Override
	public final void registerContextObject(final String objectName, final Object object) {
		contextObjectMap.put(objectName, object);
	}

	@Override
	public final Object deregisterContextObject(final String objectName) {
		return contextObjectMap.remove(objectName);
	}

	@Override
	public final <T> T getContextObject(final String name, final Class<T> type) {
		// Throws ClassCastException if the registered object is not of the given type. An unknown
		// name returns null.
		return type.cast(contextObjectMap.get(name));
	}

	public final LoadingCache<String, LinkForwardingDiscriminator> getLinkNameToLinkForwardingDiscriminatorCache() {
		return linkNameToLinkForwardingDiscriminatorCache;
	}

	@Override
	public final TabbedViewPanel getVerticalTabbedPane() {
		return verticalTabbedPane;
	}

	private final void setVerticalTabbedPane(final TabbedViewPanel verticalTabbedPane) {
		this.verticalTabbedPane = verticalTabbedPane;
	}

	@Override
	public final XTabbedPane getHorizontalTabbedPane() {
		return horizontalTabbedPane;
	}

	private final void setHorizontalTabbedPane(final XTabbedPane horizontalTabbedPane) {
		this.horizontalTabbedPane = horizontalTabbedPane;
	}

	@Override
	public final void addViewPanelListener(final ViewPanelListener listener) {
		listenerList.add(ViewPanelListener.class, listener);
	}

	@Override
	public final void removeViewPanelListener(final ViewPanelListener listener) {
		listenerList.remove(ViewPanelListener.class, listener);
	}

	private void fireViewPanelBuild() {
		final Object[] listeners = listenerList.getListenerList();
		int i;

		// Walks the listener list from the end in steps of two: the Swing EventListenerList stores
		// alternating class/listener pairs, so index i holds the class and i + 1 the listener.
		// Reverse order notifies the most recently added listener first.
		for (i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ViewPanelListener.class) {
				// One event object is created lazily and reused for every listener and every later
				// build notification, so listeners must not rely on getting a fresh event.
				if (viewPanelEvent == null) {
					viewPanelEvent = new ViewPanelEvent(this);
				}
				((ViewPanelListener) listeners[i + 1]).viewPanelBuild(viewPanelEvent);
			}
		}
	}

	@Override
	public final void ignoreLayout() {
	}

	@Override
	public final void setModifiedLabelEnabled(final boolean enabled) {
		modifiedLabelEnabled = enabled;
	}

	@Override
	public final void setDesiredSize(final int xWidth, final int yTop) {
		final Dimension preferredScrollPaneSize;

		// Inside a tabbed container, the requested size is ignored and the scroll pane gets the 10
		// x 10 default, so the layout of the tab decides the size.
		preferredScrollPaneSize = inTabbed ? createDefaultScrollPaneDimension() : new Dimension(xWidth, yTop);
		scrollPane.setPreferredSize(preferredScrollPaneSize);
	}

	private static Dimension createDefaultScrollPaneDimension() {
		return new Dimension(DEFAULT_SCROLL_PANE_WIDTH, DEFAULT_SCROLL_PANE_HEIGHT);
	}

	@Override
	public final void setDesiredMaskSize(final int xWidth, final int yBottom) {
		final XTabbedPane xtp;
		final JComponent comp;

		xtp = getHorizontalTabbedPane();
		comp = xtp.getComponent();
		comp.setPreferredSize(new Dimension(xWidth, yBottom));
	}

	@Override
	public final SelectDialogPanel getSelectDialogPanel(final SelectDialogPanel parent, final boolean editable, final boolean linked) {
		makeSelectDialog(parent, editable, linked);
		return selectDialogPanel;
	}

	@Override
	public final SelectDialogPanel getSelectDialogPanel(final SelectDialogPanel parent, final boolean editable, final String columns) {
		// Builds the select views lazily, on the first request only.
		if (myCnfSelect == null) {
			makeCnfSelects();
		}
		// Once created, the panel is reused, so parent, editable and columns from later calls are
		// ignored.
		if (selectDialogPanel == null) {
			selectDialogPanel = new SimpleSelectDialogPanel(this, myCnfViewSelect, myCnfSelect, parent, editable, false, columns);
			// The context is forwarded only when the panel is first created. A later setContext
			// call does not reach an existing selectDialogPanel.
			if (myContext != -1L) {
				selectDialogPanel.setContext(myContext, true);
			}
		}
		return selectDialogPanel;
	}

	protected final SelectDialogPanel getSelectDialogPanel() {
		return selectDialogPanel;
	}

	@Override
	public boolean showSelectDialog() {
		// Selecting is allowed only when a SELECT action was registered for this view. Otherwise
		// opening the dialog is a programming error, not a user-facing condition.
		if (!menuActions.containsKey(StdFunc.ActionType.SELECT)) {
			throw new IllegalStateException("Opening select-dialog on a view without action " + StdFunc.ActionType.SELECT + " is not allowed");
		}

		return doSelect();
	}

	@Override
	public final void setContext(final long context) {
		myContext = context;
	}

	@Override
	public final void silentSelection() {
		// The dialog must exist before its panel is saved and the case-sensitivity flag is copied
		// to the model. Only then does select() run with the current criteria.
		makeSelectDialog(null, true, false);
		selectDialogPanel.savePanels();
		selectDialogPanel.getViewPanel().getViewModel().setCaseSensitive(selectDialogPanel.isCaseSensitive());
		selectDialogPanel.select();
	}

	@Override
	public final void loadCriteria() {
		final boolean mustLoad;

		// Checked before makeSelectDialog, because that call creates the dialog. Criteria are
		// loaded only when a dialog already existed beforehand.
		mustLoad = selectDialog != null;
		makeSelectDialog(null, true, false);
		if (mustLoad) {
			selectDialogPanel.load();
		}
	}

	@Override
	public void setParentFrame(final JInternalFrame frame) {
		parentFrame = frame;
	}

	@Override
	public JInternalFrame getParentFrame() {
		return parentFrame;
	}

	@Override
	public void setParentDialog(final JDialog dialog) {
		parentDialog = dialog;
	}

	@Override
	public final JDialog getParentDialog() {
		return parentDialog;
	}

	@Override
	public final void setPosition() {
		// The frame and the dialog are each positioned independently, so both move if both are
		// set. Neither moves if neither is set.
		if (parentFrame != null) {
			parentFrame.setLocation(myViewDesc.getXPos(), myViewDesc.getYPos());
		}
		if (parentDialog != null) {
			parentDialog.setLocation(myViewDesc.getXPos(), myViewDesc.getYPos());
		}
	}

	@Override
	public final void setViewDesc(final ViewDesc viewDesc) {
		myViewDesc = viewDesc;
	}

	@Override
	public final ViewDesc getViewDesc() {
		return myViewDesc;
	}

	@Override
	public final String getViewName() {
		return myViewDesc.getViewName();
	}

	@Override
	public final void setViewModel(final ViewModel viewModel) {
		myViewModel = viewModel;
		// Registers this panel as the model's owner, so viewModel must not be null.
		myViewModel.setViewPanel(this);
	}

	@Override
	public final ViewModel getViewModel() {
		return myViewModel;
	}

	@Override
	public final ViewContext getViewContext() {
		return myViewModel.getViewContext();
	}

	@Override
	public final void setCmdPanel(final AbstractCmdPanel cmdPanel) {
		myCmdPanel = cmdPanel;
	}

	/**
	 * Unlike setCmdPanel, this initialises the command panel and places it at the bottom of the
	 * pane.
	 */
	final void addCmdPanel(final AbstractCmdPanel cmdPanel) {
		myCmdPanel = cmdPanel;
		myCmdPanel.init();
		addToPane(myCmdPanel, BorderLayout.SOUTH);
	}

	@Override
	public final AbstractCmdPanel getCmdPanel() {
		return myCmdPanel;
	}

	@Override
	public final void setFilterPanel(final FilterPanel filterPanel) {
		myFilterPanel = filterPanel;
	}

	@Override
	public final FilterPanel getFilterPanel() {
		return myFilterPanel;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public Optional<JTable> getOptionalJTable() {
		return getCnfTable() == null ? Optional.empty() : Optional.of(getCnfTable().getComponent());
	}

	@Override
	public final ViewTable getCnfTable() {
		return cnfDataTable;
	}

	@Override
	public void select() {
		select(Condition.of());
	}

	private void select(final Condition whereTerm) {
		refresh(true, true, whereTerm);
		// The select-first flag is cleared after the first refresh, so later selects keep the
		// current row instead of jumping to the first one.
		myViewDesc.setSelectFirst(false);
		if (parentFrame != null) {
			// A closed internal frame is rebuilt before it is shown again. Calling setVisible
			// alone would not bring back a disposed frame.
			if (parentFrame.isClosed()) {
				build(false);
			}
			parentFrame.setVisible(true);
		}
	}

	@Override
	public final void intersectSelect() {
		// Restricts the new selection to rows matching the model's own base-model where clause.
		// The result is confirmed, and the mask is refilled afterwards.
		select(Condition.of(ViewModelHelper.makeSelfWhereClause(myViewModel.getBaseModel())));
		myViewModel.confirm();
		fillMaskPane(MaskPane.FillReason.TBD);
	}

}
