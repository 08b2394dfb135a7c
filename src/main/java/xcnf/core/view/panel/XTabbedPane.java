/*
 * Builds one mask pane per row of a view's tab model and shows them in a Swing JTabbedPane, or,
 * when the only row's MASK_PANE value is a single space, shows that one pane's panel with no tabs.
 * build must run first: it sets the table, view model, the tab-ordered maskPanes list and
 * tabbedPane. After that, every method branches on tabbedPane being null (single-pane mode, using
 * maskPane) or not (maskPanes.get(i) belongs to tab i). fill reads the table's selected model
 * rows, picks and fills a tab, enables or disables tabs for that selection, and marks the selected
 * title in bold with HTML markup. The remaining methods pass validation, store, refresh, save
 * checks and close on to the panes, often selecting the first tab that reports the condition.
 */
package xcnf.core.view.panel;

import static xcnf.core.context.ViewContexts.newInstanceOf;
import static xcnf.core.swing.JTables.selectedModelRowsOf;
import static xcnf.core.view.model.ViewModels.getValueAt;
import static xcnf.core.view.model.ViewModels.getValueAtQuietly;

import com.google.common.base.MoreObjects;

import jakarta.annotation.Nonnull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.configurable.ConfigTypeMaskPane;
import xcnf.core.context.XCNFProperties;
import xcnf.core.error.FormattedErrorInfo;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.JOptionPanes;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties.ViewPropertyKey;
import xcnf.core.view.Viewlet;
import xcnf.core.view.Viewlet.SaveType;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.FocusPolicy;
import xcnf.core.view.form.pane.GeneralCnfMaskPane;
import xcnf.core.view.form.pane.LinkPane;
import xcnf.core.view.form.pane.LinkSelectPane;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.form.pane.MaskPane.FillReason;
import xcnf.core.view.form.pane.SimpleMaskPane;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.ExtendedFilterModel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.CmdPanels;

public final class XTabbedPane implements TabbedPane {
	private static final Logger logger = LoggerFactory.getLogger(XTabbedPane.class);

	@Override
	public Optional<JTabbedPane> getTabbedPane() {
		return Optional.ofNullable(tabbedPane);
	}

	private static final int MASK_PANE_MINIMUM_WIDTH = 40;
	private static final int MASK_PANE_MINIMUM_HEIGHT = 40;
	/**
	 * A single-row tab model whose MASK_PANE value equals this one-space name gets the single-pane
	 * layout instead of a tabbed pane.
	 */
	private static final String SIMPLE_PANE_INDICATOR_NAME = " ";

	// markup used to show the title of the selected tab in bold
	private static final String HTML_BOLD_BEGIN = "<html><b>";
	private static final String HTML_BOLD_END = "</b></html>";

	/**
	 * Shared empty row selection, passed with FillReason.CLEAR_PANE to empty a pane.
	 */
	private static final int[] NO_ROWS = new int[0];

	/**
	 * Null before build, when the tab model has no rows, and in single-pane mode; most methods
	 * test this to choose their branch.
	 */
	private JTabbedPane tabbedPane;
	/**
	 * Parallel to the tabs: entry i is the pane shown on tab i. Null in single-pane mode.
	 */
	private List<MaskPane> maskPanes;
	/**
	 * After build this holds the last pane built, which in single-pane mode is the only pane.
	 */
	private MaskPane maskPane;

	private JTable table;

	private ViewModel viewModel;

	public final MaskPane getMaskPane() {
		return maskPane;
	}

	/**
	 * The command panel is initialized before it is handed out. Reflective creation failures
	 * become an IllegalArgumentException naming the type, which stops build.
	 */
	private static AbstractCmdPanel buildCmdPanel(final ViewPanel viewPanel, final String cmdPanelType, final String cmdPanelParams) {
		try {
			final AbstractCmdPanel cmdPanel = CmdPanels.createCmdPanel(viewPanel, cmdPanelType, cmdPanelParams);
			cmdPanel.init();
			return cmdPanel;
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
			throw new IllegalArgumentException("Can't create cmd panel: " + cmdPanelType, failure);
		}
	}

	JComponent build(final CnfView cnfView, final ViewPanel viewPanel) {
		viewModel = viewPanel.getViewModel();

		// The view panel must own a JTable; fill and the other selection-based methods read the
		// selected rows from it.
		table = viewPanel.getOptionalJTable().orElseThrow();

		final ViewModel tabModel = cnfView.getTabModel();

		final int size = tabModel.getRowCount();
		// With no tab rows nothing is created, and tabbedPane, maskPanes and component stay unset.
		if (size == 0) {
			return null;
		}

		tabbedPane = new JTabbedPane();
		maskPanes = new ArrayList<>();

		for (int tabIndex = 0; tabIndex < size; tabIndex++) {
			final String paneType = getValueAt(tabModel, tabIndex, "PANE_TYPE", String.class);
			final String paneParams = getValueAt(tabModel, tabIndex, "PANE_PARAMS", String.class);

			final String cmdPanelType = getValueAt(tabModel, tabIndex, "CMD_PANEL_TYPE", String.class);
			final String cmdPanelParams = getValueAt(tabModel, tabIndex, "CMD_PANEL_PARAMS", String.class);

			final ExtendedFilterModel maskModel = cnfView.getMaskModel(tabIndex);

			// The config-type factory is tried first with PANE_PARAMS. Only when it yields nothing
			// is a pane created from PANE_TYPE by the legacy path.
			maskPane = ConfigTypeMaskPane.initFrom(paneParams, viewModel, viewPanel, maskModel)
					.orElseGet(() -> initLegacyMaskPane(paneType, paneParams, maskModel, viewPanel));

			// A command panel is attached when either column is set, so a type given without
			// params, or params without a type, still reaches CmdPanels.
			if (cmdPanelType != null || cmdPanelParams != null) {
				// todo: model!
				maskPane.setCmdPanel(buildCmdPanel(viewPanel, cmdPanelType, cmdPanelParams));
			}

			// TODO: Warum hier 2 mal ??? PANE_COLUMNS und MASK_PANE???
			final int columns = getValueAt(tabModel, tabIndex, "PANE_COLUMNS", Integer.class);
			final String name = getValueAt(tabModel, tabIndex, "MASK_PANE", String.class);
			// The MASK_PANE value is both the name given to the pane here and the tab title added
			// below.
			maskPane.build(name, columns, viewPanel);

			// set auto-insert
			if (maskPane.getMaskPanel().getFocusTraversalPolicy() instanceof final FocusPolicy focuPolicy
					&& viewModel.getViewDesc().hasProperty(ViewPropertyKey.AUTOINSERT)) {
				// Auto-insert is enabled only when the panel's focus policy is a FocusPolicy and
				// the view description carries AUTOINSERT.
				focuPolicy.setAutoInsertFor(viewModel);
			}

			// The tab and its pane are added in the same step, which keeps tab index i and
			// maskPanes index i aligned.
			tabbedPane.add(name, maskPane.getMaskPanel());
			maskPanes.add(maskPane);

			// set toolTipText
			final Object toolTip = getValueAtQuietly(tabModel, tabIndex, "TOOL_TIP");
			if (toolTip != null) {
				// The tooltip goes to the tab just added, the last index. The value is cast to
				// String, so the column must hold text.
				tabbedPane.setToolTipTextAt(tabbedPane.getTabCount() - 1, (String) toolTip);
			}

			// Each pane gets this object and its own tab index.
			maskPane.connect(this, tabIndex);
		}

		// For example, one row named " " gives the single-pane layout, while one row named
		// "Address" still gives a tabbed pane with one tab.
		final boolean simplePane = size == 1 && SIMPLE_PANE_INDICATOR_NAME.equals(getValueAt(tabModel, 0, "MASK_PANE"));
		this.component = simplePane ? maskPane.getMaskPanel() : tabbedPane;

		// Dropping both references makes a null tabbedPane the marker for single-pane mode;
		// maskPane keeps the only pane.
		if (simplePane) {
			tabbedPane = null;
			maskPanes = null;
		}

		component.setMinimumSize(new Dimension(MASK_PANE_MINIMUM_WIDTH, MASK_PANE_MINIMUM_HEIGHT));
		final ViewDesc viewDesc = viewModel.getViewDesc();
		// A horizontal split swaps the axes: with XWidth 600 and YBottom 400 the preferred size is
		// 400x600 instead of 600x400.
		component.setPreferredSize(viewDesc.isHorizontalSplit() ? new Dimension(viewDesc.getYBottom(), viewDesc.getXWidth())
			: new Dimension(viewDesc.getXWidth(), viewDesc.getYBottom()));

		return component;
	}

	/**
	 * @return the mask pane for legacy configuration
	 */
	private MaskPane initLegacyMaskPane(final String paneType, final String paneParams, final ExtendedFilterModel maskModel,
			final ViewPanel viewPanel) {
		final MaskPane newMaskPane;
		if (paneType != null) {
			try {
				// The pane class is named by PANE_TYPE and instantiated through the view context.
				newMaskPane = newInstanceOf(viewModel.getViewContext(), paneType, MaskPane.class);
				newMaskPane.setViewPanel(viewPanel);
				newMaskPane.setColumnModel(maskModel);
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
				/**
				 * @todo: Migrate details from legacy mask panes
				 */
				final String errorMessage = "Can't create mask pane: " + paneType;
				// On a reflective failure the tab still appears: a SimpleMaskPane shows the
				// message and a button that opens the full error. parseParams is not called for
				// this fallback.
				logger.error(errorMessage, failure);
				final MaskPane fallbackMaskPane = new SimpleMaskPane();
				fallbackMaskPane.setViewPanel(viewPanel);
				fallbackMaskPane.setColumnModel(maskModel);
				final JPanel maskPanel = fallbackMaskPane.getMaskPanel();
				maskPanel.add(new JLabel(errorMessage));

				final var detailButton = new XJButton("Fehlermeldung anzeigen");
				detailButton.addActionListener(event -> {
					// The view context's XCNFProperties instance is passed to the error dialog as
					// its state map.
					final Optional<Map<Object, Object>> optionalState = Optional.of(viewPanel.getViewContext().getInstance(XCNFProperties.class));
					JOptionPanes.showErrorDialog(ViewPanels.getOwnerOf(viewPanel),
							FormattedErrorInfo.of("Achtung", "Problembericht", errorMessage, failure, optionalState.orElseGet(Collections::emptyMap)));
				});
				maskPanel.add(detailButton);
				return fallbackMaskPane;
			}
		} else {
			// Without a PANE_TYPE the legacy default is a SimpleMaskPane bound to the tab's mask
			// model.
			newMaskPane = new SimpleMaskPane(maskModel);
		}

		// Params are parsed only for panes created on this path, after the view panel and column
		// model are set.
		newMaskPane.parseParams(paneParams, viewModel);

		return newMaskPane;
	}
	/**
	 * Whatever build returned: the JTabbedPane, or the single pane's mask panel.
	 */
	@Getter
	private JComponent component;

	/**
	 * Returns the tab index to treat as selected. The selected pane is opened and filled. If it
	 * must transfer, each other tab is selected and filled in order, and the first one that need
	 * not transfer wins. For example, with tab 1 selected and needing transfer and tab 0 not, the
	 * result is 0. If every tab needs transfer, the original index is returned.
	 */
	private int retrieveSelectionIndex(final FillReason fillReason, final int[] selected) {
		int selIndex = tabbedPane.getSelectedIndex();
		MaskPane selectedMaskPane = selIndex == -1 ? null : maskPanes.get(selIndex);
		// No selected tab (-1) means nothing is filled and -1 is returned.
		if (selectedMaskPane == null) {
			return selIndex;
		}
		selectedMaskPane.openTab();
		selectedMaskPane.fill(selected, fillReason);
		if (!selectedMaskPane.mustTransfer()) {
			return selIndex;
		}

		// Panel ist mit selektierten Daten belegt und will
		// zur Bearbeitung verwendet werden, dann die anderen Panels auslassen
		// falls es ein solches gibt.
		final int tabs = tabbedPane.getTabCount();
		for (int i = 0; i < tabs; i++) {
			if (i != selIndex) {
				tabbedPane.setSelectedIndex(i);
				final MaskPane maskPaneAtIndex = maskPanes.get(i);
				maskPaneAtIndex.fill(selected, fillReason);
				if (!maskPaneAtIndex.mustTransfer()) {
					return i;
				}
			}
		}
		return selIndex; // alle Panels belegt, dann selektiertes Panel nehmen...
	}

	/**
	 * Called only with at least one selected row, since selected[0] is read. A tab is enabled only
	 * if enableStatus holds for every selected row.
	 */
	private void handleSelection(final int maskPaneIndex, final int[] selected) {
		final MaskPane maskPaneAtIndex = maskPanes.get(maskPaneIndex);
		final boolean enabled = IntStream.of(selected).allMatch(maskPaneAtIndex::enableStatus);
		if (!enabled) {
			final String title = tabbedPane.getTitleAt(maskPaneIndex);
			if (title.startsWith(HTML_BOLD_BEGIN)) {
				tabbedPane.setTitleAt(maskPaneIndex,
						title.substring(HTML_BOLD_BEGIN.length(), title.length() - HTML_BOLD_END.length()));
			}
		}
		// This is computed before setEnabledAt, so it compares against the previous state.
		final boolean changedEnabled = enabled != tabbedPane.isEnabledAt(maskPaneIndex);
		tabbedPane.setEnabledAt(maskPaneIndex, enabled);
		if (enabled) { // mark if not filled
			// An enabled tab whose pane is empty for the first selected row gets a red title; null
			// restores the default colour.
			tabbedPane.setForegroundAt(maskPaneIndex, maskPaneAtIndex.isEmpty(selected[0]) ? Color.RED : null);
		}
		// A pane is cleared only on the transition to disabled, not on every fill while it stays
		// disabled.
		if (changedEnabled && !enabled) { // clear if not enabled
			maskPaneAtIndex.fill(NO_ROWS, FillReason.CLEAR_PANE);
		}
	}

	/**
	 * Adds the bold markup to the selected tab and removes it from every other tab. The startsWith
	 * checks keep repeated calls from nesting or over-stripping the markup.
	 */
	private void updateTitle(final int index, final int selectedIndex) {
		if (index == selectedIndex) {
			final String title = tabbedPane.getTitleAt(index);
			if (!title.startsWith(HTML_BOLD_BEGIN)) {
				tabbedPane.setTitleAt(index, HTML_BOLD_BEGIN + title + HTML_BOLD_END);
			}
		} else {
			final String title = tabbedPane.getTitleAt(index);
			final int length = title.length();
			if (title.startsWith(HTML_BOLD_BEGIN)) {
				tabbedPane.setTitleAt(index, title.substring(HTML_BOLD_BEGIN.length(), length - HTML_BOLD_END.length()));
			}
		}
	}

	/**
	 * In single-pane mode the selected rows go straight to the one pane. In tabbed mode a tab is
	 * chosen first, each title and enabled state is updated, and then, if no tab is selected or
	 * the selected one is disabled, the first enabled tab is selected.
	 */
	public void fill(final FillReason fillReason) {
		final int[] selected = selectedModelRowsOf(table);
		if (tabbedPane == null) {
			maskPane.fill(selected, fillReason);
		} else {
			final int selIndex = retrieveSelectionIndex(fillReason, selected);
			final int tabs = tabbedPane.getTabCount();

			// Panels füllen und Canvas aktivieren/deaktivieren
			for (int i = 0; i < tabs; i++) {
				final MaskPane maskPaneAtIndex = maskPanes.get(i);
				updateTitle(i, selIndex);
				if (selected.length >= 1) {
					handleSelection(i, selected);
				} else { // clear selection
					// usually never empty, because there is always one hidden row,
					// but if selection changes, fill() is called before the click is dispatched
					// to the JTable, and the table may be empty here
					tabbedPane.setEnabledAt(i, maskPaneAtIndex.enableStatus(-1));
					tabbedPane.setForegroundAt(i, null);
				}
			}
			if (tabbedPane.getSelectedIndex() < 0 || !tabbedPane.isEnabledAt(tabbedPane.getSelectedIndex())) {
				selectFirstEnabledTab();
			}
		}
	}

	/**
	 * When the whole JTabbedPane is disabled, or no tab is enabled, the selection stays at -1.
	 * Otherwise the lowest-index enabled tab is chosen.
	 */
	public void selectFirstEnabledTab() {
		tabbedPane.setSelectedIndex(-1); // do this anyway to be sure the table is updated
		if (!tabbedPane.isEnabled()) {
			return;
		}
		IntStream.range(0, tabbedPane.getTabCount()).filter(tabbedPane::isEnabledAt).findFirst().ifPresent(tabbedPane::setSelectedIndex);
	}

	/**
	 * Only a tab whose stored title equals tabName is opened and loaded; an unknown name does
	 * nothing. In single-pane mode the name is ignored and the only pane is reloaded.
	 */
	void activateTab(final String tabName) {
		final int[] rows = selectedModelRowsOf(table);

		if (tabbedPane != null) {
			final int index = tabbedPane.indexOfTab(tabName);
			if (index != -1) {
				tabbedPane.setSelectedIndex(index);
				final MaskPane selectedMaskPane = maskPanes.get(index);
				selectedMaskPane.openTab();
				selectedMaskPane.fill(rows, FillReason.LOAD_PANE);
			}
		} else {
			maskPane.fill(rows, FillReason.LOAD_PANE);
		}
	}

	/**
	 * Stops at the first modified pane and selects its tab so the user sees it. Later tabs are not
	 * checked.
	 */
	boolean checkForModification() {
		if (tabbedPane == null) {
			return maskPane.checkForModification();
		}
		final int count = tabbedPane.getTabCount();
		for (int i = 0; i < count; i++) {
			final MaskPane maskPaneToCheck = maskPanes.get(i);
			if (maskPaneToCheck.checkForModification()) {
				tabbedPane.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only modified panes are asked to save. The first CANCEL stops the loop and is returned.
	 * Otherwise the result is NONE whatever the panes answered, while single-pane mode returns the
	 * pane's own answer.
	 */
	SaveType checkForSave(final boolean reload) {
		if (tabbedPane == null) {
			return maskPane.checkForSave(reload);
		}
		final int count = tabbedPane.getTabCount();
		for (int i = 0; i < count; i++) {
			final MaskPane maskPaneToCheck = maskPanes.get(i);
			if (maskPaneToCheck.checkForModification()) {
				final SaveType saveType = maskPaneToCheck.checkForSave(reload);
				if (saveType == SaveType.CANCEL) {
					return SaveType.CANCEL;
				}
			}
		}
		return SaveType.NONE;
	}

	/**
	 * In tabbed mode this is the detail panel of the selected tab (null if none is selected). In
	 * single-pane mode it is only a LinkPane's embedded panel.
	 */
	public ViewPanel getCurrentPanel() {
		if (tabbedPane != null) {
			return getDetailPanel(tabbedPane.getSelectedIndex());
		} else {
			return maskPane instanceof LinkPane ? ((LinkPane) maskPane).getEmbeddedViewPanel(true) : null;
		}
	}

	/**
	 * Like the no-argument form, but a single GeneralCnfMaskPane is also asked for the detail
	 * panel named by the link of src's model, when that link exists.
	 */
	ViewPanel getCurrentPanel(final ViewPanel src) {
		if (tabbedPane != null) {
			return getDetailPanel(tabbedPane.getSelectedIndex());
		} else if (maskPane instanceof LinkPane) {
			return ((LinkPane) maskPane).getEmbeddedViewPanel(true);
		} else if (maskPane instanceof GeneralCnfMaskPane) {
			final ViewModel model = src.getViewModel();
			final LinkDesc linkDesc = model.getLinkDesc();
			if (linkDesc != null) {
				return ((GeneralCnfMaskPane) maskPane).getDetailPanel(linkDesc.linkName);
			}
		}
		return null;
	}

	/**
	 * A selected LinkPane tab yields its title without the bold markup. A single LinkPane yields
	 * "". Every other case yields null.
	 */
	String currentLink() {
		if (tabbedPane != null) {
			final int index = tabbedPane.getSelectedIndex();
			if (index == -1) {
				return null;
			}
			final MaskPane selectedMaskPane = maskPanes.get(index);
			if (selectedMaskPane instanceof LinkPane) {
				final String title = tabbedPane.getTitleAt(index);
				if (title.startsWith(HTML_BOLD_BEGIN)) {
					return title.substring(HTML_BOLD_BEGIN.length(), title.length() - HTML_BOLD_END.length());
				}
				return title;
			}
		} else {
			return maskPane instanceof LinkPane ? "" : null;
		}
		return null;
	}

	/**
	 * The first pane that accepts the panel has its tab selected; later panes are not asked.
	 */
	public boolean showPanel(final ViewPanel viewPanel) {
		if (tabbedPane != null) {
			final int size = tabbedPane.getTabCount();
			for (int k = 0; k < size; k++) {
				final MaskPane maskPaneToTest = maskPanes.get(k);
				if (maskPaneToTest.showPanel(viewPanel)) {
					tabbedPane.setSelectedIndex(k);
					return true;
				}
			}
			return false;
		} else {
			return maskPane.showPanel(viewPanel);
		}
	}

	/**
	 * Selects the first tab whose pane contains the column. The pane is refilled only when that
	 * means switching tabs.
	 */
	private MaskPane showColumnForTabbedPane(final AbstractColumnDesc columnDesc) {
		final int size = tabbedPane.getTabCount();
		for (int k = 0; k < size; k++) {
			final MaskPane maskPaneCandidate = maskPanes.get(k);
			if (maskPaneCandidate.containsColumn(columnDesc)) {
				if (tabbedPane.getSelectedIndex() != k) {
					tabbedPane.setSelectedIndex(k);
					maskPaneCandidate.fill(selectedModelRowsOf(table), FillReason.SELECTION_CHANGED);
				}
				return maskPaneCandidate;
			}
		}
		return null;
	}

	/**
	 * The name is resolved against all column descriptions of the view model; an unknown name
	 * returns null without changing tabs.
	 */
	public MaskPane showColumn(final String name) {
		final AbstractColumnDesc[] allColumnDescs = viewModel.getAllColumnDescs();
		final int cdIndex = ColumnDescs.findColumnIndexByName(allColumnDescs, name);
		if (cdIndex == -1) {
			return null;
		}
		final AbstractColumnDesc columnDesc = allColumnDescs[cdIndex];
		if (tabbedPane != null) {
			return showColumnForTabbedPane(columnDesc);
		} else if (maskPane.containsColumn(columnDesc)) {
			maskPane.fill(selectedModelRowsOf(table), FillReason.SELECTION_CHANGED);
			return maskPane;
		} else {
			return null;
		}
	}

	boolean deepValidation() {
		// The local stream shadows the field. allMatch stops at the first pane that fails.
		final Stream<MaskPane> maskPanes = getMaskPanes();
		return maskPanes.allMatch(Viewlet::deepValidation);
	}

	/**
	 * Validation focuses the failing field. Returns true when no pane exists at all.
	 */
	boolean validateDetails() {
		if (tabbedPane != null) {
			return validateTabbedPaneDetails();
		} else if (maskPane != null) {
			return maskPane.validate(true); // inkl. SelectFields...
		}
		return true;
	}

	private boolean validateTabbedPaneDetails() {
		final int count = tabbedPane.getTabCount();
		for (int i = 0; i < count; i++) {
			final MaskPane maskPaneToValidate = maskPanes.get(i);
			if (maskPaneToValidate instanceof final LinkPane linkPane) {
				// A link-select pane whose selection panel was left open has no embedded panel and
				// is skipped. Otherwise the first failing pane ends the check.
				if ((maskPaneToValidate instanceof LinkSelectPane) && (linkPane.getEmbeddedViewPanel() == null)) // Auswahlpanel offen gelassen...
				{
					continue;
				}
				if (!linkPane.validate(true)) { // mit Fokussiernen...
					return false;
				}
			} else if (!maskPaneToValidate.validate(true)) // mit Fokussiernen...
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Panes are stored in tab order; an IOException from one pane stops the panes after it.
	 */
	void doStore() throws IOException {
		if (tabbedPane == null) {
			maskPane.store();
			return;
		}

		final int count = tabbedPane.getTabCount();
		for (int i = 0; i < count; i++) {
			final MaskPane maskPaneToStore = maskPanes.get(i);
			maskPaneToStore.store();
		}
	}

	void doConfirm() {
		doForAllMaskPanes(Viewlet::confirm);
	}

	void afterCommit() {
		doForAllMaskPanes(Viewlet::afterCommit);
	}

	/**
	 * Each pane is told whether it is on the current tab. The first pane that reports a refresh
	 * ends the loop.
	 */
	boolean refreshLov(final int[] columnIndex) {
		if (tabbedPane == null) {
			return maskPane.refreshLov(columnIndex, true);
		}
		final int count = tabbedPane.getTabCount();
		final int current = tabbedPane.getSelectedIndex();
		for (int i = 0; i < count; i++) {
			final MaskPane maskPaneToRefresh = maskPanes.get(i);
			if (maskPaneToRefresh.refreshLov(columnIndex, i == current)) {
				return true;
			}
		}
		return false;
	}

	void saveSelection() {
		doForAllMaskPanes(MaskPane::saveSelection);
	}

	void restoreSelection() {
		doForAllMaskPanes(MaskPane::restoreSelection);
	}

	/**
	 * Only the pane on the selected tab, or the single pane, is refreshed with true.
	 */
	void refresh() {
		if (tabbedPane == null) {
			maskPane.doRefresh(true);
		} else {
			final int count = tabbedPane.getTabCount();
			final int current = tabbedPane.getSelectedIndex();
			for (int i = 0; i < count; i++) {
				final MaskPane maskPaneToRefresh = maskPanes.get(i);
				maskPaneToRefresh.doRefresh(i == current);
			}
		}
	}

	/**
	 * Works recursively: the embedded panel's own horizontal tabbed pane is invalidated first,
	 * then this pane is cleared. A pane without an embedded panel is left alone.
	 */
	private static void invalidateLinkPane(final LinkPane paneToInvalidate) {
		if (paneToInvalidate.getEmbeddedViewPanel() != null) {
			Optional.ofNullable(paneToInvalidate.getEmbeddedViewPanel().getHorizontalTabbedPane()).ifPresent(XTabbedPane::invalidateLinks);
			paneToInvalidate.fill(NO_ROWS, FillReason.CLEAR_PANE);
		}
	}

	/**
	 * A GeneralCnfMaskPane is handled through each LinkPane among its data panels; other pane
	 * types are not touched.
	 */
	private static void invlidatePane(final MaskPane paneToInvalidate) {
		if (paneToInvalidate instanceof final LinkPane linkPane) {
			invalidateLinkPane(linkPane);
		} else if (paneToInvalidate instanceof final GeneralCnfMaskPane cnfMaskPane) {
			cnfMaskPane.getDataPanels().stream().filter(LinkPane.class::isInstance).map(LinkPane.class::cast)
					.forEach(XTabbedPane::invalidateLinkPane);
		}
	}

	void invalidateLinks() {
		doForAllMaskPanes(XTabbedPane::invlidatePane);
	}

	void saveLayout() {
		doForAllMaskPanes(Viewlet::doSaveLayout);
	}

	private void doForAllMaskPanes(final Consumer<MaskPane> maskPaneConsumer) {
		getMaskPanes().forEach(maskPaneConsumer);
	}

	/**
	 * A stream of the single pane in single-pane mode, so callers can treat both modes alike.
	 */
	public final Stream<MaskPane> getMaskPanes() {
		return tabbedPane == null ? Stream.of(maskPane) : maskPanes.stream();
	}

	/**
	 * Does nothing in single-pane mode, where there are no tabs.
	 */
	@Override
	public void setEnabledAt(final int index, final boolean enabled) {
		if (tabbedPane != null) {
			tabbedPane.setEnabledAt(index, enabled);
		}
	}

	/**
	 * The first pane that knows a detail panel for linkName; getDetailPanel(String) asks that pane
	 * a second time to get the panel itself.
	 */
	public Optional<MaskPane> getDetailPane(final String linkName) {
		return getMaskPanes().filter(maskPaneToHandle -> maskPaneToHandle.getDetailPanel(linkName) != null).findFirst();
	}

	public ViewPanel getDetailPanel(final String linkName) {
		return getDetailPane(linkName).map(maskPaneToHandle -> maskPaneToHandle.getDetailPanel(linkName)).orElse(null);
	}

	/**
	 * Indexes the tab-ordered list, which exists only in tabbed mode.
	 */
	@Nonnull
	public MaskPane getMaskPaneAt(final int index) {
		return maskPanes.get(index);
	}

	/**
	 * A negative index such as -1 (no tab selected) gives null. A LinkPane gives its embedded
	 * panel and a GeneralCnfMaskPane gives its focus panel.
	 */
	public ViewPanel getDetailPanel(final int index) {
		if (index < 0)
		{
			return null;
		}

		return switch (getMaskPaneAt(index)) {
			case final LinkPane linkPane -> linkPane.getEmbeddedViewPanel(true);

			case final GeneralCnfMaskPane maskBuilderMaskPane -> maskBuilderMaskPane.getFocusPanel();

			default -> null;
		};
	}

	public boolean hasTabs() {
		return tabbedPane != null;
	}

	/**
	 * -1 in single-pane mode.
	 */
	public int getSelectedIndex() {
		return getTabbedPane().map(JTabbedPane::getSelectedIndex).orElse(-1);
	}

	public void setSelectedIndex(final int indexToSet) {
		getTabbedPane().ifPresent(tapPane -> tapPane.setSelectedIndex(indexToSet));
	}

	/**
	 * Returns the title without the bold markup, so callers see the name from MASK_PANE; null in
	 * single-pane mode.
	 */
	public String getTitleAt(final int index) {
		if (tabbedPane == null) {
			return null;
		}

		final String title = tabbedPane.getTitleAt(index);

		if (title.startsWith(HTML_BOLD_BEGIN)) {
			return title.substring(HTML_BOLD_BEGIN.length(), title.length() - HTML_BOLD_END.length());
		}
		// todo: title.endsWith(HTML_BOLD_END) ...
		return title;
	}

	public void setTitleAt(final int index, final String title) {
		getTabbedPane().ifPresent(tabPane -> tabPane.setTitleAt(index, title));
	}

	/**
	 * 0 in single-pane mode.
	 */
	public int getTabCount() {
		return getTabbedPane().map(JTabbedPane::getTabCount).orElse(Integer.valueOf(0));
	}

	/**
	 * With tabIndex -1 in tabbed mode, the first tab that has a field for the column is selected;
	 * if none has one, nothing happens. In single-pane mode tabIndex is ignored.
	 */
	@Override
	public void setFocusAt(int tabIndex, final int columnIndex) {
		if ((tabIndex == -1) && (tabbedPane != null)) {
			tabIndex = findTabIndex(columnIndex);
			if (tabIndex == -1) {
				return;
			}
			tabbedPane.setSelectedIndex(tabIndex);
		}
		final var mp = tabbedPane != null ? maskPanes.get(tabIndex) : maskPane;
		mp.setFocusAt(columnIndex);
	}

	private int findTabIndex(final int columnIndex) {
		final int tabs = tabbedPane.getTabCount();
		for (int i = 0; i < tabs; i++) {
			if (maskPanes.get(i).getFieldAt(columnIndex) != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 means the selected tab; this works only in tabbed mode.
	 */
	public MaskField getFieldAt(final int tabIndex, final int columnIndex) {
		final MaskPane maskPaneToUse = maskPanes.get(tabIndex == -1 ? tabbedPane.getSelectedIndex() : tabIndex);
		return maskPaneToUse.getFieldAt(columnIndex);
	}

	/**
	 * Only LinkPane tabs are considered, through their embedded panels; single-pane mode always
	 * answers false.
	 */
	boolean isAnyModifiedRecursive() {
		return tabbedPane != null && maskPanes.stream().anyMatch(maskPaneToTest -> maskPaneToTest instanceof LinkPane &&
			((LinkPane) maskPaneToTest).getEmbeddedViewPanel(true).isModifiedRecursive());
	}

	/**
	 * Selects and reports the first tab whose embedded panels return true from
	 * checkNotNullRecursive; single-pane mode checks just its pane.
	 */
	final boolean checkNotNull() {
		if (tabbedPane == null) {
			return doCheckNotNull(maskPane);
		}
		final int count = tabbedPane.getTabCount();
		for (int i = 0; i < count; i++) {
			if (doCheckNotNull(getMaskPaneAt(i))) {
				tabbedPane.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only GeneralCnfMaskPane and LinkPane can report true; any other pane type gives false.
	 */
	private static boolean doCheckNotNull(@Nonnull final MaskPane maskPane) {
		return switch (maskPane) {
			case final GeneralCnfMaskPane cnfMaskPane -> doCheckNotNull(cnfMaskPane);
			case final LinkPane linkPane -> doCheckNotNull(linkPane);
			default -> false;
		};
	}

	/**
	 * True when any LinkPane among the data panels has an embedded panel for which
	 * checkNotNullRecursive returns true.
	 */
	private static boolean doCheckNotNull(final GeneralCnfMaskPane generalCnfMaskPane) {
		return generalCnfMaskPane.getDataPanels().stream().anyMatch(p -> p instanceof LinkPane && ((LinkPane) p).getEmbeddedViewPanel() != null &&
			((LinkPane) p).getEmbeddedViewPanel().checkNotNullRecursive());
	}

	private static boolean doCheckNotNull(final LinkPane linkPane) {
		final ViewPanel embeddedPane = linkPane.getEmbeddedViewPanel();
		return embeddedPane != null && embeddedPane.checkNotNullRecursive();
	}

	/**
	 * Focus goes to the component of the current detail panel; without one, nothing happens.
	 */
	@Override
	public void requestFocus() {
		final ViewPanel currentPane = getCurrentPanel();
		if (currentPane != null) {
			final Component comp = currentPane.getComponent();
			if (comp != null) {
				comp.requestFocus();
			}
		}
	}

	@Override
	public void close() {
		// In tabbed mode every tab's pane is closed in order.
		if (tabbedPane == null) {
			maskPane.close();
		} else {
			maskPanes.stream().forEach(MaskPane::close);
		}
	}

	@Override
	public String toString() {
		// Only the view model is shown.
		return MoreObjects.toStringHelper(this).add("viewModel", viewModel).toString();
	}

}
