package xcnf.core.view.panel;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EventListener;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.CtrlButton;
import xcnf.core.util.Utilities;
import xcnf.core.view.LinkModifier;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.ViewFrameModifier;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.CustomLinkDialogController;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.link.LinkForwardingDiscriminator;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.LinkDialogCmdPanel;
import xcnf.core.view.select.SelectDialog;
import xcnf.core.view.structured.AbstractStructuredViewPanel;
import xcnf.core.view.table.ViewTable;

public class SimpleViewPanel extends JPanel
		implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener,
        AnnotatedConfigurable<ViewContext, ConfigurableFactory>											 {

	private final static Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

	// *********** needed for hierarchy **************************************
	private JInternalFrame parentFrame; // parent frame maintained by the view
										// generator
	private String parentId; // own id maintained by the view generator
	private ViewPanel masterPanel;
	private MouseAdapter masterListener;
	private ViewModel myViewModel; // the model of this view table
	private ViewTable cnfDataTable; // the table to hold the cnf data
	protected LinkDesc[] linkDescs; // optional descriptions of links
	protected LinkDesc defaultLink;
	private boolean cascadeCopy;
	private boolean cascadeDelete;

	private ViewDesc myViewDesc;

	protected ActionHandler actionHandler;

	protected JPanel contextPanel;
	private JButton[] detailButtons = new JButton[0];
	protected AbstractCmdPanel myCmdPanel;
	private JPanel detailPanel;
	protected CnfTableDialog myCnfTableDialog;
	protected CnfView myCnfView;
	protected CnfMaskDialog myCnfMaskDialog;
	protected CnfMaskDialog myCnfSelectDialog;
	private SelectDialog selectDialog;

	// ******* variables for context menu
	private final Map<StdFunc.ActionType, Action> menuActions = new EnumMap<>(StdFunc.ActionType.class);
	private JPopupMenu contextMenu;


	// *************************************** bookkeeping
	private boolean inTabbed;
	private Creator creator;

    private final Supplier<Optional<ViewPanelHeader>> headerSupplier = Suppliers.memoize(this::buildOptionalViewHeader);


    // ************************************ base methods ***********************
	@Override
	public final boolean openContextMenu(MouseEvent event) {
		return triggerContextMenu(event);
	}

	private boolean triggerContextMenu(MouseEvent event) {
		// A non-popup event, or a failed stop-edit / focus request, leaves the menu closed and
		// returns false, so the caller can handle the event itself.
		if (!event.isPopupTrigger() || !stopEditingAndRequestFocus()) {
			return false;
		}
		// Ctrl plus the popup trigger opens the developer menu instead of the normal context menu.
		if (event.isControlDown()) {
			JPopupMenu popupMenu = makeDeveloperMenu();
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
			return true;
		}
		// A menu with one component or fewer is not shown. The false result then tells the caller
		// that nothing was opened.
		if ((contextMenu != null) && (contextMenu.getComponentCount() > 1)) {
			refreshContextMenuTitle();
			contextMenu.show(event.getComponent(), event.getX(), event.getY());
			return true;
		}
		return false;
	}

	/**
	 * notify this view panel that its master has (or has not) got a
	 * selection
	 */
	protected void notifySetSelected(boolean selected) {
        // The row is -1 when nothing is selected; isNew is only asked for a real row.
        int row = ViewPanels.selectedModelRowOf(this);
		actionHandler.setSelected(selected, row != -1 && (myViewModel.isNew(row)));
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().setMasterSelected(selected);
		}
	}

	// ********** start and close

	/**
	 * the service start the first page of the model into the panel. Fills the
	 * entire edit mask pane of the model
	 */
	@Override
	public void start() {
		if (cnfDataTable == null) {
            return;
        }

		// With a first row selected, a table-only view needs no mask fill. With no row, the
		// selection is cleared and the mask is still filled, so it shows the empty state.
		if (ViewPanels.selectFirstRowOf(this)) {
            if (!myViewDesc.isViewTable()) {
                fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
            }
        } else {
            // unselect all
            getOptionalJTable().ifPresent(JTable::clearSelection);
            fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
        }

		notifySetSelected();
		revalidate();
	}

	@Override
	public void close() {
		if (selectDialog != null) {
            selectDialog.dispose();
        }

		if (getHorizontalTabbedPane() != null) {
            getHorizontalTabbedPane().close();
        }

        // The header is memoized, so this get() builds it if it was never asked for before, only
        // so that it can be destroyed.
        if (headerSupplier.get().isPresent()) {
            headerSupplier.get().get().destroy();
        }

        if (getVerticalTabbedPane() != null) {
            getVerticalTabbedPane().close();
        }

		// Unlink from the master before closing for init, so the master's table drops its mouse
		// listener while masterPanel is still set.
		unlink();
		ViewSatellite satellite = myViewModel.getSatellite();
		if (satellite != null) {
            satellite.deregister();
        }

		// closeForInit also closes the cmd panel; myCmdPanel is nulled only afterwards, so the
		// close call still reaches it.
		closeForInit();

		removeAllListeners();

		myCmdPanel = null;

		logger.debug("Closed view panel: {}.", this);
	}

	private void removeAllListeners() {
		// Remove all listeners from our listener list.
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first: listeners have always pairs, one for the interface
		// class and then the listener instance, hence we loop with a step of 2
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			EventListener listenerToRemove = (EventListener) listeners[i + 1];
			logger.trace("About to remove listener {} on view panel {}.", listenerToRemove, this);
			// Every entry is removed under EventListener.class, whatever type it was registered
			// with.
			listenerList.remove(EventListener.class, listenerToRemove);
		}
		// The recheck runs only when trace logging is on. Any entry still left after the loop is
		// reported as an error.
		if (logger.isTraceEnabled()) {
			listeners = listenerList.getListenerList();
			if (listeners.length > 0) {
				logger.error("Non empty listener List encountered on: {}", this);
			}
		}
	}

	@Override
	public void closeForInit() {
		logger.trace("About to recyle view panel: {}", this);
		contextMenu = null;
		if (myCnfTableDialog != null) {
			myCnfTableDialog.dispose();
			myCnfTableDialog = null;
		}
		if (myCnfMaskDialog != null) {
			myCnfMaskDialog.dispose();
			myCnfMaskDialog = null;
		}
		if (myCnfSelectDialog != null) {
			myCnfSelectDialog.dispose();
			myCnfSelectDialog = null;
		}
		if (myCmdPanel != null) {
			myCmdPanel.close();
		}
		// closeForInit leaves the panel usable for a later init. It drops model and selection
		// listeners and all child components, but keeps masterPanel and the satellite.
		myViewModel.removeTableModelListener(this);
		myViewModel.removeViewModelListener(this);
		getOptionalJTable().ifPresent(table -> table.getSelectionModel().removeListSelectionListener(this));
		myViewModel.removeAllListeners();

		removeAll();
	}

	private void unlink() {
        if (masterPanel == null) {
            return;
        }

        // unlink from master panel - remove mouse listener from table within master
        masterPanel.getOptionalJTable().ifPresent(table -> {
            // masterListener is cleared only when the master actually has a table; otherwise the
            // reference is kept.
            table.removeMouseListener(masterListener);
            masterListener = null;
        });
	}

    private void layoutDataTable() {
        cnfDataTable.layoutDataTable();
    }

	/**
	 * Is this master panel part of a view that is opened modal and not
	 * editable?
	 */
	final boolean isModal() {
		ViewPanel master = getMaster();
		if (master == null) {
            return false;
        }
		ViewDesc viewDesc = master.getViewDesc();
		if (viewDesc == null) {
            return false;
        }
		// Utilities.isModal needs a Component, so masters that are not Swing components count as
		// non-modal.
		if (!(master instanceof Component)) {
            return false;
        }
		return Utilities.isModal((Component) master) && !viewDesc.isEditable();
	}

	private void buildDefaultLink() {
		Stream.of(linkDescs)
                .filter(LinkDesc::isDefaultLink)
                .findFirst()
                .ifPresent(foundDefaultLink -> {
					defaultLink = foundDefaultLink;
					setupOpen(foundDefaultLink);
				});

	}

	private void buildDetailPanel() {
		// Detail type 1 builds no detail panel and reads no link descs.
		if (myViewDesc.getDetailType() == 1) {
            return;
        }

		initLinkDescs();
		if ((linkDescs == null) || (linkDescs.length == 0)) {
			return;
		}

		// Detail type 4 only wires up the default link: no buttons, no east panel and no cascade
		// flags. It returns before the modal check, so it applies even in modal views.
		if (myViewDesc.getDetailType() == 4) {
			buildDefaultLink();
			return;
		}

		// Modal, non-editable views get no detail buttons or cascade flags.
		if (isModal()) {
            return;
        }

		if (myViewDesc.getDetailType() == 2) {
			JPanel eastPanel = new JPanel(new BorderLayout());
			detailPanel = new JPanel(new VerticalFlowLayout());
			contextPanel = new JPanel(new VerticalFlowLayout());
			eastPanel.add(detailPanel, BorderLayout.NORTH);
			eastPanel.add(contextPanel, BorderLayout.SOUTH);
			addToPane(eastPanel, BorderLayout.EAST);
		}

		// Each cascade flag is true if at least one link desc asks for it.
		cascadeCopy = false;
		cascadeDelete = false;
		for (LinkDesc linkDesc : linkDescs) {
            if (linkDesc.cascadeCopy) {
                cascadeCopy = true;
            }
            if (linkDesc.cascadeDelete) {
                cascadeDelete = true;
            }
        }

		buildDetailButtons();
	}

	private void buildDetailButtons() {
		// generates buttons for a detail panel
		detailButtons = Stream.of(linkDescs).map(
				linkDesc -> {
					if (linkDesc.getLinkType() == 4) {
						if ((myViewDesc.getDetailType() == 2) && linkDesc.hasButton) {
                            // fake button in place of a link button
                            detailPanel.add(ViewPanelHelper.newFakeButton());
                        }
						return null;
					}
					JButton detailButton = newLinkButton(linkDesc);
					if ((myViewDesc.getDetailType() == 2) && linkDesc.hasButton) {
						detailPanel.add(detailButton);
					}
					if (linkDesc.hasButton || linkDesc.contextMenu) {
                        registerLinkAction(linkDesc, detailButton.getAction());
                    }

					// If several links are marked default, the last one wins, and each calls
					// setupOpen, which replaces the OPEN menu action.
					if (linkDesc.defaultLink) {
						defaultLink = linkDesc;
						setupOpen(linkDesc);
					}

					return detailButton;
				}).toArray(JButton[]::new);
	}

	private final CtrlButton newLinkButton(LinkDesc linkDesc) {
		CtrlButton button = new CtrlButton(new LinkButtonAction(linkDesc)).small();
		if (!XCNFSettings.getInstance().isMarkOnLink()) {
            return button;
        }
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// When marking on link is on, a right click selects every row and then fires the
				// link, so the link acts on all rows.
				if (event.getButton() == MouseEvent.BUTTON3) {
					getOptionalJTable().ifPresent(JTable::selectAll);
					button.doClick();
				}
			}
		});
		return button;
	}

	/**
	 * Connect link to proper parties
	 *
	 * @param unverifiedLinkDesc Link description
	 * @param action    action to be connected to proper parties
	 * @return true if action has been connected
	 */
	boolean registerLinkAction(LinkDesc unverifiedLinkDesc, Action action) {
		if (unverifiedLinkDesc.getLinkType() == 0) {
            return false;
        }
		logger.debug("About to register link action '{}' of link '{}'.", action, unverifiedLinkDesc);
		// Types 3 and 8 are controlled by the master panel. With no master they are not connected
		// at all.
		ViewPanel controllingViewPanel = (unverifiedLinkDesc.getLinkType() == 3
                || unverifiedLinkDesc.getLinkType() == 8) ? getMaster()
                : this;
		if (controllingViewPanel == null) {
            return false;
        }
		unverifiedLinkDesc.connect(controllingViewPanel, action);
		logger.debug("Effectively registered action '{}' of link '{}'.", action, unverifiedLinkDesc);
		// Types 1 and 6, and enabling links, are connected but not added to the action handler;
		// false tells setupOpen to add its own open action.
		if ((unverifiedLinkDesc.getLinkType() == 1) || (unverifiedLinkDesc.getLinkType() == 6) || (unverifiedLinkDesc.getLinkType() == 0)
				|| unverifiedLinkDesc.isEnabling()) {
			return false;
		}
		// Type 10 is added at position 0 and only while inserting; every other type is added at 80
		// with no restriction.
		controllingViewPanel.getActionHandler()
                .add(action, unverifiedLinkDesc.getLinkType() == 10 ? 0 : 80, unverifiedLinkDesc.structuredType,
				unverifiedLinkDesc.getLinkType() == 10 ? ActionHandler.Access.INSERTABLE
						: ActionHandler.Access.UNRESTRICTED);
		logger.debug("Added action '{}' of link '{}' to action handling of controlling view panel '{} .", action, unverifiedLinkDesc, controllingViewPanel);
		return true;
	}


	private void openCustomLinkDialog(LinkDesc linkDesc) {
		if (linkDesc.linkController == null) {
            // This throws rather than silently ignoring a link that has no controller.
            throw new IllegalArgumentException("Missing LinkController spec of link %s!".formatted(linkDesc.linkName));
        }
		try {
			CustomLinkDialogController ctrl = ViewContexts.newInstanceOf(getViewContext(), linkDesc.linkController, CustomLinkDialogController.class);
			ctrl.open(this, linkDesc);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
			throw new IllegalArgumentException("Error on LinkController spec of link %s!".formatted(linkDesc.linkName), exc);
		}
	}

	@Override
	public final void openLinkDialog(LinkDesc linkDesc) {
        // The linked panel is built once and then reused by later opens of the same link.
        if (linkDesc.linkedPanel == null) {
            linkDesc.linkedPanel = makeEmptyDetailPanel(linkDesc);
        }

		// For type 10 the linked panel gets its master through the generator, not through
		// setMaster(this) here.
		Window dialogOwner = ViewPanels.getOwnerOf(this); // Note the "this", this is the "master" viewpanel
		// Build Dialog
		LinkDialog linkDialog = (linkDesc.getLinkType() == 10)  ? new MasterLinkDialog(dialogOwner, linkDesc) : new LinkDialog(dialogOwner, linkDesc);
		// Connect master to linked ViewPanel
		configureLinkedPanelForType(linkDesc.getLinkType(), linkDialog.getViewPanel(), vp -> vp.setMaster(this),
				cmdPanel -> cmdPanel.setDestination(this));

		// If the select dialog returns true, the link dialog is never started or shown.
		if (linkDesc.linkedPanel.getViewDesc().isSelectFirst()) { // Not LinkDialogCmdPanel#selectFirst, but ViewDesc#selectFirst
			// Select Dialog First?
			if (linkDesc.linkedPanel.showSelectDialog()) {
                return;
            }
		} else {
			// Immediate refresh
			configureLinkedPanelForType(linkDesc.getLinkType(), linkDialog.getViewPanel(), vp -> {
				try {
					vp.getViewModel().refresh();
				} catch (IOException refreshFailure) {
					// A refresh IOException is rethrown unchecked, because Consumer cannot throw a
					// checked exception.
					throw new IllegalStateException(refreshFailure);
				}
			}, LinkDialogCmdPanel::checkRefresh);
		}

		linkDesc.linkedPanel.start();
		Utilities.centerDialogToReference(linkDialog, getComponent());
		linkDialog.setVisible(true);
	}

	/**
	 * Apply action that depends on link type, defaultFunction applies for most link types.
	 *
	 * @param linkType Link type
	 * @param initializedLinkPanel ViewPanel
	 * @param defaultFunction Function to apply unless link type is dialog
	 * @param indirectDialogFunction Function to apply if link type is dialog
	 */
	private static void configureLinkedPanelForType(int linkType, ViewPanel initializedLinkPanel,
                                                    Consumer<ViewPanel> defaultFunction,
                                                    Consumer<LinkDialogCmdPanel> indirectDialogFunction) {
		// Only type 8 goes through the dialog cmd panel. If that panel is not a
		// LinkDialogCmdPanel, nothing is applied.
		if ((linkType != 8)) {
			defaultFunction.accept(initializedLinkPanel);
			return;
		}
		if (initializedLinkPanel.getCmdPanel() instanceof LinkDialogCmdPanel linkDialogCmdPanel) {
			indirectDialogFunction.accept(linkDialogCmdPanel);
		}
	}

	/**
	 * setup open link for this table to child panel
	 *
	 */
	private void setupOpen(LinkDesc linkDesc) {
		Action openAction = new AbstractAction(Labels.openLabel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event) {
				// Ctrl on the open action forces a new frame instead of reusing an existing one.
				boolean controlDown = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
				doOpen(controlDown);
			}
		};
		menuActions.put(StdFunc.ActionType.OPEN, openAction);
		// If the link cannot be registered with a handler, the open action is added to this
		// panel's own handler at position 80.
		if (!registerLinkAction(linkDesc, menuActions.get(StdFunc.ActionType.OPEN))) {
            actionHandler.add(openAction, 80);
        }
	}

	@Override
	public final void setCreator(Creator creator) {
		this.creator = creator;
	}

	@Override
	public final void setParentId(String idString) {
		parentId = idString;
	}

	@Override
	public final String getParentId() {
		return parentId;
	}

	private ViewPanel detailButtonAction(LinkDesc linkDesc, boolean ctrl, String indexId) {
		// Type 11 forwards to another link chosen by the discriminator and recurses with the same
		// ctrl and index.
		if (linkDesc.getLinkType() == 11) {
			// Redirect: get name of redirection detail
			String redirectedLinkName = ((LinkForwardingDiscriminator) linkNameToLinkForwardingDiscriminatorCache.getUnchecked(linkDesc.linkName)).selectedRedirectLinkName();
			return detailButtonAction(LinkDescs.getLinkDesc(this, redirectedLinkName), ctrl, indexId);
		}

		if (linkDesc.getLinkType() == 7) {
            // use custom link
			buildSpecialFrame(linkDesc, ctrl, indexId).setVisible(true);
			return null;
		}

		String detailParentId = buildDetailParentId(linkDesc, indexId);

		ViewFrameGenerator generator = ViewFrameGenerator.generator(getViewContext()).viewName(linkDesc.detailView);
		ViewFrame frame = null;
		boolean exists = false;

		// Without ctrl, an existing frame with the same detail id is reused. With ctrl, a new
		// frame is always generated.
		if (!ctrl) {
			frame = generator.findViewFrame(detailParentId);
			if (frame != null) {
                exists = true;
            }
		}
		ViewPanel viewPanel;
		if (frame == null) {
			viewPanel = makeDetailPanel(linkDesc, false);
			viewPanel.setParentId(detailParentId);
			viewPanel.init();
			modifyViewPanel(viewPanel);
			generator.viewPanel(viewPanel);
			frame = generator.findMakeViewFrame(detailParentId, ctrl);
		} else {
            viewPanel = frame.getViewPanel();
        }

		// findMakeViewFrame may give null; the panel is still returned in that case.
		if (frame != null) {
			showViewFrame(frame, viewPanel, linkDesc, exists);
		}
		return viewPanel;
	}

	private void showViewFrame(ViewFrame frame, ViewPanel viewPanel, LinkDesc linkDesc, boolean exists) {
		boolean sorted = false;
		switch (linkDesc.getLinkType()) {
		case 2:
		case 3:
		case 9:
		case 11:
			viewPanel.getViewModel().setMasterRows();
			// A new structured panel skips the refresh here. A reused one is refreshed, which also
			// counts as sorted.
			if ((viewPanel instanceof AbstractStructuredViewPanel) && !exists) {
                break;
            }
			viewPanel.doRefresh(true);
			sorted = true;
			break;
		default:
			break;
		}

		// sortOnLoad runs only when no refresh was done above.
		if (!sorted) {
            viewPanel.sortOnLoad();
        }

		ViewPanels.selectFirstRowOf(viewPanel);

		frame.setTitle(viewPanel.getViewModel().getCurrentTitle());

		if (linkDesc.frameModifier != null) {
			try {
				ViewContexts.newInstanceOf(getViewContext(), linkDesc.frameModifier, ViewFrameModifier.class).modifyViewFrame(frame);
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException exc) {
				throw new IllegalStateException("Can't create frame modifier: " + linkDesc.frameModifier, exc);
			}
		}
		frame.setVisible(true);
	}

	private String buildDetailParentId(LinkDesc linkDesc, String indexId) {
		// Example: parent id "A", index "3" and link "x" give "A.3.x"; with no index the result is
		// "A.x".
		StringBuilder detailParentId = new StringBuilder().append(getParentId(linkDesc)).append('.');
		if (indexId != null) {
            detailParentId.append(indexId).append('.');
        }
		return detailParentId.append(linkDesc.linkName).toString();
	}

	private String getParentId(LinkDesc linkDesc) {
		// Type-1 links take this panel's own parent id even inside a ViewFrame, so their detail
		// ids are keyed differently.
		return ((parentFrame instanceof ViewFrame parentViewFrame) && (linkDesc.getLinkType() != 1)) ? parentViewFrame.getId() : parentId;
	}

	private ViewFrame buildSpecialFrame(LinkDesc linkDesc, boolean ctrl, String indexId) {
		ViewFrameGenerator generator = ViewFrameGenerator.generator(getViewContext());
		ViewFrame viewFrame = ctrl ? null : generator.findViewFrame(indexId, linkDesc.frameModifier);
		return viewFrame != null ? viewFrame : generator.masterModel(myViewModel, linkDesc, ViewPanels.selectedModelRowOf(this)).generateViewFrame(linkDesc.frameModifier, linkDesc.viewModifier, indexId);
	}

	private void setSortList(ViewModel detailModel, String sortList) {
		// The first two whitespace-separated tokens are the master and detail columns; any further
		// tokens are ignored. "colA colB" sorts the detail on colB, linked to the master's colA.
		StringTokenizer tokenizer = new StringTokenizer(sortList);
		String masterColumn, detailColumn;
		try {
			masterColumn = tokenizer.nextToken();
			detailColumn = tokenizer.nextToken();
		} catch (NoSuchElementException exc) {
			throw new IllegalArgumentException("can't parse sort list " + sortList, exc);
		}
		// set sort order for detail model
		int masterIndex = ViewModels.findColumn(myViewModel, masterColumn);
		int detailIndex = ViewModels.findColumn(detailModel, detailColumn);
		detailModel.setSortModel(detailIndex, myViewModel, masterIndex);
		detailModel.sort(detailIndex, true);
	}

	/**
	 * generate empty detail panel (for dialogs and for method selectDialog)
	 *
	 */
	@Override
	public final ViewPanel makeEmptyDetailPanel(LinkDesc linkDesc) {
        @SuppressWarnings("resource")
        ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(getViewContext());
		// Types 8 and 10 get the master's master through the generator; every other type gets this
		// panel as its master after init.
		if ((linkDesc.getLinkType() == 8) || (linkDesc.getLinkType() == 10)) {
            generator.masterPanel(getMaster(), linkDesc);
        }

		if (linkDesc.viewModifier != null) {
            generator.viewModifier(getLinkModifier(linkDesc.viewModifier));
        }

		if (linkDesc.columnModifier != null) {
            generator.columnModifier(getLinkCdModifier(linkDesc.columnModifier));
        }

		generator.viewName(linkDesc.detailView);
		// The panel is created with no data; the caller later refreshes it or starts it through
		// the select dialog.
		generator.noData();

        ViewPanel viewPanel = generator.generateViewPanel();
		viewPanel.init();
		if ((linkDesc.getLinkType() != 8) && (linkDesc.getLinkType() != 10)) {
            viewPanel.setMaster(this);
        }
		return viewPanel;
	}

	@Override
	public final void setInTabbed(boolean inTabbed) {
		this.inTabbed = inTabbed;
	}

	@Override
	public final ViewDescModifier getLinkModifier(String spec) {
		return new LinkModifier(myViewModel, ViewPanels.selectedModelRowOf(this), spec);
	}

	@Override
	public final ColumnDescModifier getLinkCdModifier(String spec) {
		return ColumnDescModifier.of(spec);
	}

	private XTabbedPane buildTabbedPane() {
		// Called only for its side effect of loading the link descs before the tabbed pane is
		// built.
		getLinkDescs(); // init linkdescs
		XTabbedPane tabbedPane = new XTabbedPane();
		JComponent comp = tabbedPane.build(myCnfView, this);
		// Null means there are no tabs to show.
		return (comp == null) ? null : tabbedPane;
	}

	// *********** methods for structured view panels
	@Override
	public final void resetTvp() {
		getOptionalJTable().ifPresent(JTable::clearSelection);
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().reset();
			getVerticalTabbedPane().setMasterSelected(false);
		}
	}

	@Override
	public final void activateTab(String tabName) {
		if (getHorizontalTabbedPane() != null) {
            getHorizontalTabbedPane().activateTab(tabName);
        }
	}

	/**
	 * fill detail panel of this master panel for master selection change.
	 *
	 */
	@Override
	public void fillMaskPane(MaskPane.FillReason fillReason) {
		// With no horizontal tabbed pane, the button and action status is not updated here either.
		if (getHorizontalTabbedPane() == null) {
            // no detail panel
            return;
        }
		getHorizontalTabbedPane().fill(fillReason);
		updateButtonAndActionStatus();
	}
}
