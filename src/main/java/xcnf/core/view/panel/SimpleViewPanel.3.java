package xcnf.core.view.panel;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.awt.VerticalFlowLayoutCmdLeft;
import xcnf.core.context.ViewContext;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.CnfMaskPane;
import xcnf.core.view.form.pane.HeaderLinkPane;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.buttonbar.ButtonBarEntry;
import xcnf.core.view.panel.buttonbar.ButtonRegistry;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.EmptyCmdPanel;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.panel.menu.ActionProvider;

public class SimpleViewPanel extends JPanel
        implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener,
        AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	//==================================================================================
	// instance variables

	private static final Map<StdFunc.ActionType, String> BUTTON_LABELS = new EnumMap<>(StdFunc.ActionType.class);

	@ConfigurableField(editor = EditorDouble.class, optional = true, label = "Resize Weight")
	@EditorDouble.EdOptsDouble(dflt = 1)
	private double resizeWeight = 1;

	private JPanel mainPanel;

	private JPanel innerMainPanel;
	private ViewPanel masterPanel;
	private ViewModel myViewModel;
	protected GridColumnModel myColumnModel;
	protected LinkDesc defaultLink;
	private ViewDesc myViewDesc;

	protected ActionHandler actionHandler;

	protected JScrollPane scrollPane;
	protected JPanel tablePane;
	protected JSplitPane splitPane;
	protected AbstractCmdPanel myCmdPanel;
	protected FilterPanel myFilterPanel;
	protected CnfView myCnfView;
	protected final Map<StdFunc.ActionType, JButton> menuButtons = new EnumMap<>(StdFunc.ActionType.class);
	protected JPanel buttonPanel;

	private JPopupMenu contextMenu;

	private boolean inner;

	// true if used within tabbed panel, false otherwise
	private boolean inTabbed;

	// true, if default detail link should be prevented
	private boolean preventDefaultLink;

	// supports the encapsulated view header functionality
	private final Supplier<Optional<ViewPanelHeader>> headerSupplier = Suppliers
			.memoize(this::buildOptionalViewHeader);

	//==================================================================================
	// change listener on tabbed component

	private final class TabbedPaneListener implements ChangeListener {
		private boolean changing;

		@Override
		public void stateChanged(final ChangeEvent e) {
			// Ignores events raised while this listener is already running (re-entrant changes)
			// and events where no tab is selected; orElseThrow assumes a tabbed pane is present
			// whenever this listener is registered.
			if (changing || getHorizontalTabbedPane().getTabbedPane().orElseThrow().getSelectedIndex() < 0) {
				return;
			}
			// Guard flag is reset in the finally block, so an exception or the early return below
			// cannot leave the listener permanently blocked.
			changing = true;
			try {
				final boolean state = !ViewPanels.isSelectionEmpty(SimpleViewPanel.this);
				SimpleViewPanel.this.setActionsEnabled(state, StdFunc.ActionType.DELETE);
				SimpleViewPanel.this.notifySetSelected();
				// If the active editor refuses to stop (e.g. invalid input), the mask is not
				// refilled, so the pending edit is not overwritten by the new tab's content.
				if (!EditorControl.stopEditing()) {
					return;
				}
				EditorControl.notifyListeners(false);
				SimpleViewPanel.this.fillMaskPane(MaskPane.FillReason.TAB_CHANGED);
			} finally {
				changing = false;
			}
		}
	}

	private void buildViewTable(final JComponent comp) {
		if (myViewDesc.isHorizontalSplit()) {
			// For a horizontal split the width and height roles are swapped, so the Y values size
			// the horizontal extent.
			comp.setPreferredSize(new Dimension(myViewDesc.getYBottom(), myViewDesc.getXWidth()));
			if (scrollPane != null) {
				scrollPane.setPreferredSize(new Dimension(myViewDesc.getYTop(), myViewDesc.getXWidth()));
			}
			makeSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		} else {
			comp.setPreferredSize(new Dimension(myViewDesc.getXWidth(), myViewDesc.getYBottom()));
			if (scrollPane != null) {
				scrollPane.setPreferredSize(new Dimension(myViewDesc.getXWidth(), myViewDesc.getYTop()));
			}
			makeSplitPane(JSplitPane.VERTICAL_SPLIT);
		}
		final int sumSize = myViewDesc.getYBottom() + myViewDesc.getYTop();
		// Weight is the top share of the combined height, e.g. top 300 and bottom 100 give 300 /
		// 400 = 0.75. A sum close to zero falls back to 0, which avoids dividing by zero.
		resizeWeight = Utilities.isDoubleEquals(sumSize, 0.5) ? 0 : (double) myViewDesc.getYTop() / sumSize;
		// Clamp into 0..1, the range JSplitPane accepts for resize weight; negative sizes from the
		// view description could otherwise push it outside.
		resizeWeight = resizeWeight < 0 ? 0 : resizeWeight;
		resizeWeight = resizeWeight > 1 ? 1 : resizeWeight;

		// The split pane must exist before this point; makeSplitPane above replaces any earlier
		// instance.
		splitPane.setTopComponent(tablePane);
		splitPane.setBottomComponent(comp);
		splitPane.setResizeWeight(resizeWeight);
		fillMainPanel(splitPane);
	}

	protected void buildAndAddTabbedPane() { // NOSONAR complexity
		// A tabbed layout is only built when the tab model has at least one row; otherwise the
		// plain table layout below is used.
		if (myViewDesc.isTabbedPane() && myCnfView.getTabModel().getRowCount() > 0) {
			setHorizontalTabbedPane(buildTabbedPane());
			addTabbedPaneListener();

			final JComponent comp = getHorizontalTabbedPane().getComponent();
			if (myViewDesc.isViewTable()) {
				buildViewTable(comp);
			} else {
				mainPanel.add(comp, BorderLayout.CENTER);
				// Inside this branch isViewTable() is false, so this condition is always true and
				// the first row is always selected.
				if (!inner || !myViewDesc.isViewTable()) {
					ViewPanels.selectFirstRowOf(this);
				}
			}
		} else {
			final Dimension d;
			if (inTabbed) {
				d = createDefaultScrollPaneDimension();
			} else {
				if (myViewDesc.isHorizontalSplit()) {
					d = new Dimension(myViewDesc.getYTop(), myViewDesc.getXWidth());
				} else {
					d = new Dimension(myViewDesc.getXWidth(), myViewDesc.getYTop());
				}
			}
			scrollPane.setPreferredSize(d);
			fillMainPanel(tablePane);
		}
		// Registers this panel for selection events in both layout branches, so registration
		// happens once per call.
		getOptionalJTable().ifPresent(table -> table.getSelectionModel().addListSelectionListener(this));
	}

	private void setupCopyPaste() {
		setupClusteredChange();
		setupShowName();
		setupCompare();
	}

	private void addMouseAdapterToDataTable() {
		// mouse listener for table (double clicks and open context menu)
		final MouseAdapter myMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.mouseClickedOnTable(e);
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}
		};
		getOptionalJTable().ifPresent(table -> table.addMouseListener(myMouseListener));

		// mouse listener for view panel (open context menu)
		final MouseAdapter scrollerListener = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}
		};
		scrollPane.addMouseListener(scrollerListener);
	}

	private void addCmdPanel(final boolean init) {
		final boolean isCmdLeft = getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.CMD_LEFT);
		// CMD_LEFT always needs a command panel, so an empty one is created when none was
		// supplied.
		if (isCmdLeft && myCmdPanel == null) {
			myCmdPanel = new EmptyCmdPanel(this);
		}

		if (myCmdPanel == null) {
			return;
		}

		if (init) {
			myCmdPanel.init();
		}

		if (isCmdLeft) {
			// The existing button panel is wrapped: buttons on top, command panel below, and both
			// are docked on the west side together.
			final JPanel temp = buttonPanel;
			buttonPanel = new JPanel(new BorderLayout());
			if (temp != null) {
				buttonPanel.add(temp, BorderLayout.NORTH);
			}
			rebuildCmdPanel(myCmdPanel);
			buttonPanel.add(myCmdPanel, BorderLayout.SOUTH);
			addToPane(buttonPanel, BorderLayout.WEST);
		} else {
			addToPane(myCmdPanel, BorderLayout.SOUTH);
		}
	}

	private static final List<Component> retrieveElements(final Container container, final List<Component> buf) {
		// Panels that already use the left-aligned command layout are skipped, so rebuilding the
		// same panel twice does not collect its components again.
		if (container.getLayout() instanceof VerticalFlowLayoutCmdLeft) {
			return buf;
		}
		for (final Component c : container.getComponents()) {
			if (c instanceof JPanel) {
				// Nested JPanels are flattened; only their leaf components are collected, in
				// container order.
				retrieveElements((Container)c, buf);
			} else {
				buf.add(c);
			}
		}
		return buf;
	}

	private static void rebuildCmdPanel(final AbstractCmdPanel panel) {
		final List<Component> tmp = retrieveElements(panel, new ArrayList<Component>());
		// With no collected components the panel is left unchanged instead of being emptied.
		if (tmp.isEmpty()) {
			return;
		}
		panel.removeAll();
		panel.setLayout(new VerticalFlowLayout());
		for (final Component comp : tmp) {
			panel.add(comp);
		}
	}

	private void addToPane(final Component comp, final String c) {
		// Without a vertical tabbed pane the component goes straight onto this panel; otherwise it
		// goes onto mainPanel, which the tabbed pane hosts.
		if (getVerticalTabbedPane() == null) {
			add(comp, c);
		} else {
			mainPanel.add(comp, c);
		}
	}

	private void fillMainPanel(final Component comp) {
		if (myFilterPanel != null) {
			// With a filter, the content and the filter component share an extra BorderLayout
			// wrapper, and the filter sits above the content.
			innerMainPanel = new JPanel(new BorderLayout());
			innerMainPanel.add(comp, BorderLayout.CENTER);
			innerMainPanel.add(myFilterPanel.getFilterPanelComponent(), BorderLayout.NORTH);
			mainPanel.add(innerMainPanel, BorderLayout.CENTER);
		} else {
			mainPanel.add(comp, BorderLayout.CENTER);
		}
	}

	private void makeSplitPane(final int orientation) {
		splitPane = new JSplitPane(orientation);
		splitPane.setDividerSize(10);
		splitPane.setOneTouchExpandable(true);
	}

	protected void addScrollPane() {
		tablePane.add(scrollPane, BorderLayout.CENTER);
	}

	private void makeTableVisible(final JComponent comp) {
		if (comp != null) {
			mainPanel.remove(comp);
		}
		// A new split pane is always created here; the old one is assumed to have been removed by
		// hideTable.
		makeSplitPane(myViewDesc.isHorizontalSplit() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);

		splitPane.setTopComponent(tablePane);
		if (comp != null) {
			splitPane.setBottomComponent(comp);
		}
		splitPane.setResizeWeight(resizeWeight);
		mainPanel.add(splitPane, BorderLayout.CENTER);
	}

	private void hideTable(final JComponent comp) {
		if (splitPane != null) {
			mainPanel.remove(splitPane);
		}
		if (comp != null) {
			mainPanel.add(comp, BorderLayout.CENTER);
		}
		// Same selection rule as in buildAndAddTabbedPane: the first row is selected unless this
		// is an inner panel whose view has a table.
		if (!inner || !myViewDesc.isViewTable()) {
			ViewPanels.selectFirstRowOf(this);
		}
	}

	@Override
	public void setTableVisible(final boolean hasViewTable, final boolean visible) {
		// Nothing to do when the current state already matches the request, or when the view
		// always shows its table.
		if (hasViewTable == visible || getViewDesc().isViewTable()) {
			return;
		}

		final JComponent comp;
		if (getHorizontalTabbedPane() != null) {
			comp = getHorizontalTabbedPane().getComponent();
		} else {
			comp = null;
		}

		if (visible) {
			makeTableVisible(comp);
		} else {
			hideTable(comp);
		}
	}

	//==================================================================================
	// methods supporting view panel header

	private void addHeader() {
		// The supplier is memoized, so the header is built and initialized only once even if
		// addHeader runs again.
		final Optional<ViewPanelHeader> optionalHeader = headerSupplier.get();
		if (optionalHeader.isPresent()) {
			insertHeader(optionalHeader.get());
		}
	}

	private void insertHeader(final ViewPanelHeader header) {
		((getVerticalTabbedPane() == null) ? this : mainPanel).add(header.getViewPanelHeaderComponent(),
				BorderLayout.NORTH);
	}

	private Optional<ViewPanelHeader> buildOptionalViewHeader() {
		final Optional<ViewPanelHeader> optionalViewHeader = newOptionalViewHeader();
		if (optionalViewHeader.isPresent()) {
			optionalViewHeader.get().init(this);
		}
		return optionalViewHeader;
	}

	protected Optional<ViewPanelHeader> newOptionalViewHeader() {
		// A header is built only when the view has a header spec and a master panel exists.
		if ((myViewDesc.getHeaderSpec() != null) && (masterPanel != null)) {
			final String params = myViewDesc.getHeaderSpec();
			// A spec of the form "[l...]" produces a linked header from the text between "[l" and
			// the first ']'; any other spec produces a mask header. A missing ']' makes indexOf
			// return -1 and substring throw.
			if (params.startsWith("[l")) {
				final int index = params.indexOf(']');
				final String linkParameters = params.substring(2, index);
				return Optional.of(newLinkedHeader(linkParameters));
			}
			return Optional.of(newMaskHeader());
		}
		return Optional.empty();
	}

	private ViewPanelHeader newLinkedHeader(final String linkParameters) {
		final HeaderLinkPane header = new HeaderLinkPane();
		header.parseParams(linkParameters, getViewModel());
		header.build("", 0, this);
		//  move a little
		header.getMaskPanel().setBorder(new EmptyBorder(4, 0, 4, 0));
		return new ViewPanelHeader() { // NOSONAR

			@Override
			public void init(final ViewPanel viewPanelContext) {
				// The linked header follows this panel's own selection, while the mask header
				// below follows the master panel's selection.
				viewPanelContext.getOptionalJTable().ifPresent(table -> table.getSelectionModel()
						.addListSelectionListener(e -> {
							// Adjusting events are skipped, so the header is refilled once per
							// finished selection change rather than on every drag step.
							if (!e.getValueIsAdjusting()) {
								update();
							}
						}));
				update();
			}

			private void update() {
				header.fill(ViewPanels.selectedModelRowsOf(SimpleViewPanel.this), MaskPane.FillReason.SELECTION_CHANGED);
			}

			@Override
			public void destroy() {
				header.close();
			}

			@Override
			public JComponent getViewPanelHeaderComponent() {
				return header.getMaskPanel();
			}
		};
	}

	private ViewPanelHeader newMaskHeader() {
		final CnfMaskPane header = new CnfMaskPane(0);
		header.getMaskPanel().setBorder(new EmptyBorder(4, 0, 8, 0));
		header.parseParams(myViewDesc.getHeaderSpec(), null);
		header.build("", 0, masterPanel);
		return new ViewPanelHeader() { // NOSONAR

			@Override
			public void init(final ViewPanel viewPanelContext) {
				viewPanelContext.getMaster().getOptionalJTable()
						.ifPresent(table -> table.getSelectionModel().addListSelectionListener(e -> {
							if (!e.getValueIsAdjusting()) {
								update();
							}
						}));
				update();
			}

			private void update() {
				header.fill(ViewPanels.selectedModelRowsOf(SimpleViewPanel.this.getMaster()),
						MaskPane.FillReason.SELECTION_CHANGED);
			}

			@Override
			public void destroy() {
				header.close();
			}

			@Override
			public JComponent getViewPanelHeaderComponent() {
				return header.getMaskPanel();
			}
		};
	}

	protected final Optional<JPanel> createButtonsPanel(final ButtonBarEntry[] panelButtons) {
		final ActionProvider actionProvider = new ViewPanelActionProvider(this);

		final ButtonRegistry butonRegistry = new SimpleViewPanelButtonRegistry(this);
		JPanel buttonPanelToFill = null;
		for (final ButtonBarEntry entry : panelButtons) {
			final Optional<Component> componentToAdd = entry.createButtonBarEntryComponent(actionProvider,
					butonRegistry);
			// The button panel is created lazily on the first real component, so an area with no
			// components yields an empty Optional rather than an empty panel.
			if (!componentToAdd.isEmpty()) {
				buttonPanelToFill = ViewPanelHelper.makeFlowLayoutPanelIfNull(buttonPanelToFill);
				buttonPanelToFill.add(componentToAdd.get());
			}

		}
		return Optional.ofNullable(buttonPanelToFill);
	}

	private void buildButtons() {
		// Old buttons are cleared first, so stale entries do not survive a rebuild; the registry
		// fills the map again while entries are created.
		menuButtons.clear();
		final JPanel outer = ViewPanelHelper.makeBorderLayoutPanel();
		createButtonsPanel(XCNFSettings.getInstance().getButtonBarEntriesFor(XCNFSettings.ButtonPanelArea.UPPER))
				.ifPresent(p -> outer.add(p, BorderLayout.NORTH));

		final JPanel middle = ViewPanelHelper.makeBorderLayoutPanel();
		createButtonsPanel(XCNFSettings.getInstance().getButtonBarEntriesFor(XCNFSettings.ButtonPanelArea.MIDDLE))
				.ifPresent(p -> middle.add(p, BorderLayout.SOUTH));
		outer.add(middle, BorderLayout.CENTER);

		createButtonsPanel(XCNFSettings.getInstance().getButtonBarEntriesFor(XCNFSettings.ButtonPanelArea.LOWER))
				.ifPresent(p -> outer.add(p, BorderLayout.SOUTH));
		buttonPanel = outer;
	}

	private void setButtonsExpanded() {
		setButtonsText(true);
		myViewDesc.setButtons(0);
	}

	private void updateSelectButtonColor() {
		final JButton jb = menuButtons.get(StdFunc.ActionType.SELECT);
		if (jb != null) {
			// A null foreground restores the look-and-feel default once no select criterion is
			// active.
			jb.setForeground(anySelectOn() ? Color.RED : null);
			// The icon is regenerated using the new foreground, so icon and text color stay in
			// step.
			getIcon(StdFunc.ActionType.SELECT, jb.getFont().getSize(), jb.getForeground()).ifPresent(jb::setIcon);
		}
	}

	private void setButtonsText(final boolean fb) {
		for (final StdFunc.ActionType actionType : StdFunc.ActionType.values()) {
			final JButton jb = menuButtons.get(actionType);
			if (jb != null) {
				final Color color = jb.getForeground();
				final int iconSize = jb.getFont().getSize();
				getIcon(actionType, iconSize, color).ifPresent(jb::setIcon);
				jb.setText(fb ? getButtonLabel(actionType) : "");
			}
		}
	}

	private static String getButtonLabel(final StdFunc.ActionType actionType) {
		return BUTTON_LABELS.getOrDefault(actionType, "");
	}

	private void setButtonsReduced() {
		setButtonsText(false);
		myViewDesc.setButtons(1);
	}

	private void addTabbedPaneListener() {
		getHorizontalTabbedPane().getTabbedPane().ifPresent(tp -> tp.getModel()
				.addChangeListener(new TabbedPaneListener()));
	}

	// override to create different kinds of tabbed panels
	protected TabbedViewPanel makeTabbedViewPanel(final JPanel mainPanel) {
		return TabbedViewPanel.makeTabbedPanel(this, mainPanel);
	}

	//Allow to specify something special to be initialized
	protected void specialInit() {
		// Dummy
	}

	protected void finalInit() {
		extendContextMenu(contextMenu).pack();
	}

	private void makeColumnModel(final AbstractColumnDesc[] cds) {
		myColumnModel = new GridColumnModel(getViewContext(), cds, GridColumnModel.Type.COLUMN);
	}

	protected void makeScrollPane() {
		actionHandler.setScrollable(myViewDesc.isScrollable());
		initializeScrollPane();
	}

	private void initializeScrollPane() {
		// Requires a table; orElseThrow fails if the panel has none.
		final JTable table = getOptionalJTable().orElseThrow();
		scrollPane = new JScrollPane(table);
		if (myViewDesc.isScrollable()) {
			// In scrollable mode auto-resize is turned off so columns keep their widths and the
			// horizontal scrollbar stays visible.
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		} else {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		}
	}

	protected void rebuildScrollPane(final boolean scrollable) {
		if (myViewDesc.isScrollable() == scrollable) {
			return;
		}
		myViewDesc.setScrollable(scrollable);
		actionHandler.setScrollable(scrollable);
		// The old scroll pane is replaced with a new one, and its listeners do not carry over;
		// that is why a context-menu listener is added again below.
		tablePane.remove(scrollPane);
		initializeScrollPane();
		tablePane.add(scrollPane, BorderLayout.CENTER);
		tablePane.revalidate();
		tablePane.repaint();

		// mouse listener for view panel
		final MouseAdapter scrollerListener = new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}
		};
		scrollPane.addMouseListener(scrollerListener);
	}

	// button settings: 0 expanded, 1 reduced, 2 none
	private void doRebuildButtons(final int newSetting) {
		// Setting 2 means the buttons were removed before, so the panel must be rebuilt and docked
		// again before its text can be set.
		if (myViewDesc.getButtons() == 2) {
			buildButtons();
			if ((buttonPanel != null) && myViewDesc.isStdButtons()) {
				addToPane(buttonPanel, BorderLayout.WEST);
			}
		}

		if (newSetting == 0) {
			setButtonsExpanded();
		} else {
			setButtonsReduced();
		}
		if (getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.CMD_LEFT)) {
			addCmdPanel(false);
		}

		if (buttonPanel != null) {
			buttonPanel.revalidate();
		}
	}

	private void rebuildButtons(final int newSetting) {
		// Does nothing if the setting is unchanged. Setting 2 only detaches the panel, leaving
		// menuButtons filled.
		if (myViewDesc.getButtons() == newSetting) {
			return;
		}

		if (newSetting == 2) {
			if (buttonPanel != null) {
				if (getVerticalTabbedPane() == null) {
					remove(buttonPanel);
				} else {
					mainPanel.remove(buttonPanel);
				}
			}
		} else {
			doRebuildButtons(newSetting);
		}
		// Stored last, because doRebuildButtons reads the old value to detect the transition out
		// of setting 2.
		myViewDesc.setButtons(newSetting);
	}

	//methods to allow inheriting class to use different models for cnf views
	protected CnfView makeColumnCnfView() {
		return new CnfView(getViewName(), myViewModel, myColumnModel, CnfView.TabFilter.TAB_MASK, false);
	}

	protected CnfView makeCnfSelectCnf() {
		return new CnfView(getViewName(), myViewModel, newSelectModel(), CnfView.TabFilter.SELECT_MASK, true);
	}

	protected final ViewModel newSelectModel() {
		return new CriteriaModel(myViewModel.getAllSelectorDescs(), getViewContext());
	}

	private CnfView makeCnfViewSelect() {
		return new CnfView(getViewName(), myViewModel, myColumnModel, CnfView.TabFilter.TAB_MASK, true);
	}

	private void mouseClickedOnTable(final MouseEvent e) {
		// Only double clicks act; single clicks reach the context-menu handling through
		// mousePressed and mouseReleased.
		if (e.getClickCount() != 2) {
			return;
		}
		// The default detail link and the command panel double-click both run, in this order, when
		// both are present.
		if ((defaultLink != null) && !preventDefaultLink) {
			openDefaultDetail(false);
		}
		if (myCmdPanel != null) {
			myCmdPanel.doubleClick();
		}
	}
}
