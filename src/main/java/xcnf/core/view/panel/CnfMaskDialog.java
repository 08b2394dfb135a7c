/*
 * Lets the user arrange a view configuration's columns into named tabs. The left side of a split
 * pane shows one tab per row of the tab model, each holding that tab's mask panel. The right side
 * shows the available columns, with include and exclude arrows between the two sides. A tab's
 * index is used at the same time as its tab-model row and as its mask panel and mask model index
 * in CnfView, so adding, removing and moving tabs updates the tabbed pane and the tab model
 * together. A column belongs to a tab through its MASK_PANE and MASK_POSITION values. Copy
 * rebuilds a tab from another stored view by replaying exclude and include, and OK stores the
 * models and hides the dialog.
 */
package xcnf.core.view.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.DbiException;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.OkDialog;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.ExtendedFilterModel;

/**
 * Dialog window to edit tabs and columns of a view configuration.
 *
 */
public final class CnfMaskDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Filler sizes in pixels: fillers are 16 wide, and 16 or 40 high; they pad the edges of the
	 * BorderLayout panels.
	 */
	private static final int DEFAULT_FILLER_HEIGHT = 16;
	private static final int DEFAULT_FILLER_WIDTH = 16;
	private static final int TALL_FILLER_HEIGHT = 40;

	private static final int MINIMUM_PANEL_SIZE = 50;
	private static final int PREFERRED_PANEL_HEIGHT = 100;

	private final CnfView cnfView;

	private final XJButton includeButton;
	private final XJButton excludeButton;
	private final XJButton okButton;
	private final XJButton newButton;
	private final XJButton removeButton;
	private final XJButton editButton;
	private final XJButton leftButton;
	private final XJButton rightButton;
	private final XJButton copyButton;

	private JTabbedPane tabbedPane;
	/**
	 * Holds one row per tab; row i belongs to tab i of tabbedPane and to mask panel and model i of
	 * cnfView.
	 */
	private ViewModel tabModel;
	private final ViewPanel viewPanel;
	/**
	 * Created on first use in getSrc and reused for later copies.
	 */
	private XSrcData srcData;

	/**
	 * Constructs the mask dialog for the given view configuration.
	 */
	CnfMaskDialog(final Window owner, final ViewPanel viewPanel, final CnfView cnfView) {
		// DEFAULT_MODALITY_TYPE makes the dialog modal, so setVisible(true) blocks until it is
		// hidden.
		super(owner, DEFAULT_MODALITY_TYPE);
		includeButton = new XJButton();
		excludeButton = new XJButton();
		okButton = new XJButton(Labels.okLabel());
		newButton = new XJButton("New");
		removeButton = new XJButton("Remove");
		editButton = new XJButton("Edit");
		leftButton = new XJButton("Left");
		rightButton = new XJButton("Right");
		copyButton = new XJButton("Copy");
		this.viewPanel = viewPanel;
		this.cnfView = cnfView;
		// init reads cnfView and viewPanel, so it must run after both fields are assigned.
		init();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setVisible(boolean visible) {
		// The cursor is reset before the super call because, for this modal dialog, that call
		// blocks until the dialog is closed.
		if (visible)
			Cursors.setDefaultCursor();
		super.setVisible(visible);
	}

	private void init() {
		includeButton.setIcon(XCNFSettings.getInstance().getLeftIcon());
		// IOExceptions from the button actions are reported through Global.err in the tab model's
		// view context instead of being propagated.
		includeButton.addActionListener(event -> {
			try {
				doInclude();
			} catch (final IOException exc) {
				Global.err(tabModel.getViewContext(), exc);
			}
		});
		excludeButton.setIcon(XCNFSettings.getInstance().getRightIcon());
		excludeButton.addActionListener(event -> {
			try {
				doExclude();
			} catch (final IOException exc) {
				Global.err(tabModel.getViewContext(), exc);
			}
		});
		this.okButton.addActionListener(event -> doOK());
		this.newButton.setEnabled(true);
		this.newButton.addActionListener(event -> doNew());
		this.removeButton.addActionListener(event -> {
			try {
				doRemove();
			} catch (final IOException exc) {
				Global.err(tabModel.getViewContext(), "Remove failed with an error", exc);
			}
		});
		this.editButton.addActionListener(event -> doEdit());
		this.leftButton.addActionListener(event -> doLeft());
		this.rightButton.addActionListener(event -> doRight());
		this.copyButton.addActionListener(event -> {
			try {
				doCopy(event);
			} catch (final IOException exc) {
				Global.err(tabModel.getViewContext(), "Copy failed with an error", exc);
			}
		});
		this.copyButton.setToolTipText(this.copyButton.getText());
		// tabModel must be set before buildSplitPane, because fillMyTabbedPane reads it while the
		// tabs are built.
		this.tabModel = this.cnfView.getTabModel();
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(buildBottomPanel(), "South");
		this.getContentPane().add(buildSplitPane(), "Center");
		this.setSize(new Dimension(600, 200));
		this.setTitle("Config Mask Dialog");
		pack();
	}

	private JPanel buildBottomPanel() {
		final JPanel panel = new JPanel(new BorderLayout());
		final JPanel rightPanel = new JPanel();
		rightPanel.add(this.okButton);
		panel.add(rightPanel, "East");
		return panel;
	}

	/**
	 * Creates a filler panel with given height.
	 *
	 * @param fillerHeight
	 *            height of the filler
	 * @return the filler
	 */
	private static final JPanel createFillerPanel(final int fillerHeight) {
		final JPanel filler = new JPanel();
		filler.setMinimumSize(createDefaultPanelDimension(fillerHeight));
		filler.setPreferredSize(createDefaultPanelDimension(fillerHeight));
		return filler;
	}

	private static JPanel createTallFillerPanel() {
		return createFillerPanel(TALL_FILLER_HEIGHT);
	}

	private static JPanel createDefaultFillerPanel() {
		return createFillerPanel(DEFAULT_FILLER_HEIGHT);
	}

	private static Dimension createDefaultPanelDimension(final int fillerHeight) {
		return new Dimension(DEFAULT_FILLER_WIDTH, fillerHeight);
	}

	private JPanel buildAvailablePane() {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setMinimumSize(new Dimension(MINIMUM_PANEL_SIZE, MINIMUM_PANEL_SIZE));
		panel.setPreferredSize(new Dimension(120, PREFERRED_PANEL_HEIGHT));
		panel.add(createTallFillerPanel(), "North");
		panel.add(createTallFillerPanel(), "South");
		// The include and exclude arrows sit in a column between the tabs on the left and the
		// available list on the right.
		final JPanel buttonPanel = new JPanel(new VerticalFlowLayout(1));
		buttonPanel.add(this.includeButton);
		buttonPanel.add(this.excludeButton);
		panel.add(buttonPanel, "West");
		panel.add(createDefaultFillerPanel(), "East");
		panel.add(this.cnfView.getAvailablePanel().getComponent(), "Center");
		return panel;
	}

	private JPanel buildTabPane() {
		final JPanel panel = new JPanel(new BorderLayout());
		panel.setMinimumSize(new Dimension(MINIMUM_PANEL_SIZE, MINIMUM_PANEL_SIZE));
		panel.setPreferredSize(new Dimension(500, PREFERRED_PANEL_HEIGHT));
		panel.add(createDefaultFillerPanel(), "North");
		panel.add(createDefaultFillerPanel(), "West");
		panel.add(createDefaultFillerPanel(), "East");
		panel.add(buildTabbedPane(), "Center");
		panel.add(buildTabPaneButtons(), "South");
		return panel;
	}

	private JPanel buildTabbedPane() {
		final JPanel panel = new JPanel(new BorderLayout());
		this.tabbedPane = new JTabbedPane();
		fillMyTabbedPane();
		panel.add(this.tabbedPane, "Center");
		return panel;
	}

	private JPanel buildTabPaneButtons() {
		final JPanel panel = new JPanel();
		panel.add(this.newButton, null);
		panel.add(this.removeButton, null);
		panel.add(this.editButton, null);
		panel.add(this.leftButton, null);
		panel.add(this.rightButton, null);
		// Copy reads its source through viewPanel's view context, so the button is only offered
		// when a viewPanel is present.
		if (this.viewPanel != null)
			panel.add(this.copyButton, null);
		return panel;
	}

	private void fillMyTabbedPane() {
		final int rowCount = this.tabModel.getRowCount();
		// Adds the tabs in tab-model row order, which sets up the shared index between tab,
		// tab-model row and mask panel.
		for (int i = 0; i < rowCount; i++) {
			final String tabName = ViewModels.getValueAt(this.tabModel, i, "MASK_PANE", String.class);
			this.tabbedPane.addTab(tabName, this.cnfView.getMaskPanel(i).getComponent());
		}
	}

	private JSplitPane buildSplitPane() {
		final JSplitPane splitPane = new JSplitPane();
		splitPane.setPreferredSize(new Dimension(850, 350));
		splitPane.add(buildTabPane(), "left");
		splitPane.add(buildAvailablePane(), "right");
		return splitPane;
	}

	/**
	 * Moves the selected available columns into the selected mask pane, behind
	 * the last selected mask column.
	 */
	private void doInclude() throws IOException {
		// Returns without change when no available column or no tab is selected.
		final ViewPanel availablePanel = this.cnfView.getAvailablePanel();
		if (ViewPanels.isSelectionEmpty(availablePanel))
			return;
		final int index = this.tabbedPane.getSelectedIndex();
		if (index == -1)
			return;
		final int[] selectedRows = ViewPanels.selectedModelRowsOf(availablePanel);
		final String maskPane = this.tabbedPane.getTitleAt(index);
		final ViewModel availableModel = this.cnfView.getAvailableModel();
		final ExtendedFilterModel maskModel = cnfView.getMaskModel(index);
		final ViewPanel maskPanel = this.cnfView.getMaskPanel(index);
		final int[] selection = ViewPanels.selectedModelRowsOf(maskPanel);
		// Starts behind the highest selected mask row; with no mask selection it stays -1, so the
		// first column goes to position 0.
		int insertPos = -1;
		for (final int element : selection)
			if (element > insertPos)
				insertPos = element;
		// Example: with mask rows 2 and 5 selected and two available rows chosen, the columns get
		// positions 6 and 7, and each existing position from 6 upward shifts up first.
		for (final int row : selectedRows) {
			final String name = (String) availableModel.getValueAt(row, availableModel.findColumn("Att"));
			insertPos++;
			renumber(maskModel, insertPos);
			// "<empty>" is a placeholder that can be used many times, so it adds a new mask row
			// instead of moving the available row.
			if ("<empty>".equals(name)) {
				final int newRow = maskModel.insertRow();
				maskModel.setValueAt(Integer.valueOf(insertPos), newRow, maskModel.findColumn("MASK_POSITION"));
			} else {
				// MASK_PANE holds the mask pane name and MASK_POSITION the sort position; setting the
				// pane name moves the column from the available list into that tab.
				availableModel.setValueAt(maskPane, row, availableModel.findColumn("MASK_PANE"));
				availableModel.setValueAt(Integer.valueOf(insertPos), row, availableModel.findColumn("MASK_POSITION"));
			}
		}
		// The available model is refreshed and re-sorted on column 1, and the mask model is
		// re-mapped, so both lists show the new membership.
		availableModel.refresh();
		availableModel.sort(1, true);
		maskModel.mapToBase();
		// Selecting the last inserted position makes the next include land behind it; copy relies
		// on this to append columns in order.
		ViewPanels.selectModelRowOf(maskPanel, insertPos);
	}

	/**
	 * Renumbers the sort values greater or equal than <code>insertPos</code>
	 * for mask pane columns.
	 * 
	 * @param viewModel
	 *            the view model
	 * @param insertPos
	 *            new insert position
	 */
	private static void renumber(final ExtendedFilterModel viewModel, final int insertPos) {
		// A null sort value would throw on unboxing.
		final int rows = viewModel.getRowCount();
		// Shifts every position at or above insertPos up by one to free that slot. Example:
		// positions 0, 1, 2 with insertPos 1 become 0, 2, 3.
		for (int i = 0; i < rows; i++) {
			final Integer sort = (Integer) viewModel.getValueAt(i, viewModel.findColumn("MASK_POSITION"));
			if (sort.intValue() >= insertPos) {
				viewModel.setValueAt(Integer.valueOf(sort.intValue() + 1), i, viewModel.findColumn("MASK_POSITION"));
			}
		}
	}

	/**
	 * Moves the selected mask columns back to the available columns.
	 */
	private void doExclude() throws IOException {
		final int index = this.tabbedPane.getSelectedIndex();
		if (index == -1)
			return;
		final ViewPanel maskPanel = this.cnfView.getMaskPanel(index);
		if (ViewPanels.isSelectionEmpty(maskPanel))
			return;
		final int[] selectedRows = ViewPanels.selectedModelRowsOf(maskPanel);
		final String[] columnLabel = new String[selectedRows.length];
		final ExtendedFilterModel maskModel = this.cnfView.getMaskModel(index);
		final ViewModel availableModel = this.cnfView.getAvailableModel();
		// Walks the selection backwards so that, for an ascending selection, each deleted row
		// leaves the lower indices still to be processed in place.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			final int row = selectedRows[i];
			columnLabel[i] = (String) maskModel.getValueAt(row, maskModel.findColumn("Att"));
			// Mirrors doInclude: a null MASK_PANE takes the column out of the tab, and the refresh
			// below lists it as available again.
			maskModel.setValueAt(null, row, maskModel.findColumn("MASK_PANE"));
			maskModel.deleteRow(row);
		}
		maskModel.mapToBase();
		availableModel.refresh();
		availableModel.sort(1, true);
		// Sorting changed row positions, so the moved columns are found again by their Att label
		// and selected in the available list.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			final int row = ViewModels.findRowByStringValue(availableModel, availableModel.findColumn("Att"), columnLabel[i]);
			this.cnfView.getAvailablePanel().setRowSelection(row);
		}
		// Selects the last mask row of the tab so that a following include has an anchor.
		ViewPanels.selectLastRowOf(this.cnfView.getMaskPanel(index));
	}

	private void doOK() {
		// Stores, confirms and commits the tab model in that order. A DbiException is reported,
		// and the column model is still saved.
		try {
			this.tabModel.store();
			this.tabModel.confirm();
			this.tabModel.commit();
		} catch (final DbiException exc) {
			Global.err(this.tabModel.getViewContext(), "can't save tab model", exc);
		}
		try {
			this.cnfView.getColumnModel().save(true);
		} catch (final IOException exc) {
			Global.err(this.tabModel.getViewContext(), "can't save column model", exc);
		}
		// Hides the dialog even when saving failed, after reporting the errors.
		setVisible(false);
	}

	private void doNew() {
		// The new tab-model row index is also used as the new tab's index and mask panel index,
		// which keeps tabs and rows aligned as long as the row is appended at the end.
		final int row = this.tabModel.insertRow();
		final String maskPane = "<new>";
		ViewModels.setValueAt(this.tabModel, this.cnfView.getViewName(), row, "VIEW_NAME");
		ViewModels.setValueAt(this.tabModel, "<new>", row, "MASK_PANE");
		ViewModels.setValueAt(this.tabModel, Integer.valueOf(1), row, "PANE_COLUMNS");
		ViewModels.setValueAt(this.tabModel, this.cnfView.getTabFilter().getFilterValue(), row, "FILTER_VALUE");
		// Selecting the new tab makes it the target of the next include, exclude or copy.
		this.tabbedPane.addTab("<new>", this.cnfView.getMaskPanel(row).getComponent());
		this.tabbedPane.setSelectedIndex(row);
	}

	private void doRemove() throws IOException {
		final int current = this.tabbedPane.getSelectedIndex();
		if (current == -1)
			return;
		final String maskPane = this.tabbedPane.getTitleAt(current);
		final String dText = "Tab " + maskPane + " wirklich löschen?";
		if (OkDialog.open(this, "Tab Löschen", dText) == 3)
			return;
		// The tab, its columns' MASK_PANE values and the tab-model row are all removed at the same
		// index, so the shared indexing stays consistent.
		this.tabbedPane.removeTabAt(current);
		// Membership is cleared before the tab row is deleted, so the refresh below returns the
		// tab's columns to the available list.
		removeTabColumnsFrom(cnfView.getMaskModel(current));
		this.tabModel.deleteRow(current);
		final ViewModel availableModel = this.cnfView.getAvailableModel();
		availableModel.refresh();
		availableModel.sort(1, true);
	}

	/**
	 * Removes "MASK_PANE" from the tab entries of <code>maskColumnModel</code>.
	 * 
	 * @param maskColumnModel
	 *            the column model of the mask pane
	 */
	static void removeTabColumnsFrom(final ViewModel maskColumnModel) {
		// Clears MASK_PANE on every row, which detaches all of the model's columns from their tab.
		final int columns = maskColumnModel.getRowCount();
		for (int i = 0; i < columns; i++)
			maskColumnModel.setValueAt(null, i, maskColumnModel.findColumn("MASK_PANE"));
	}

	private void doEdit() {
		final int current = this.tabbedPane.getSelectedIndex();
		if (current == -1)
			return;
		// The edit dialog works on the tab panel at the selected row and gets the tab's mask model
		// as its column model.
		final EditTabDialog editTabDialog = new EditTabDialog(this, this.cnfView.getTabPanel());
		editTabDialog.setSelection(current);
		editTabDialog.setColumnModel(this.cnfView.getMaskModel(current));
		if (this.viewPanel != null)
			editTabDialog.setSrcModel(this.viewPanel.getViewModel());
		editTabDialog.setVisible(true);
		editTabDialog.dispose();
		// After the edit dialog is shown and disposed, a changed tab name is applied to the title
		// and the columns, and the mask model is re-mapped.
		setEdit(current);
		this.cnfView.getMaskModel(current).mapToBase();
	}

	/**
	 * Applies a changed tab name of the tab model to the tab title and its mask
	 * columns.
	 */
	private void setEdit(final int current) {
		// The tab title still holds the old name, so an unchanged name means there is nothing to
		// propagate.
		final String maskPane = ViewModels.getValueAt(this.tabModel, current, "MASK_PANE", String.class);
		if (maskPane.equals(this.tabbedPane.getTitleAt(current)))
			return;
		this.tabbedPane.setTitleAt(current, maskPane);
		final ViewModel maskModel = this.cnfView.getMaskModel(current);
		final int rows = maskModel.getRowCount();
		for (int i = 0; i < rows; i++) {
			// Every mask row gets the new name so that the columns stay attached to the renamed
			// tab.
			maskModel.setValueAt(maskPane, i, maskModel.findColumn("MASK_PANE"));
		}
		this.cnfView.updateMaskModel(current, maskPane);
	}

	private void doLeft() {
		final int index = this.tabbedPane.getSelectedIndex();
		if (index <= 0)
			return;
		// Moves the left neighbour behind the selected tab instead of moving the tab itself.
		// Example: index 2 takes tab 1 out, reinserts it at 2, and the selected tab ends at index
		// 1.
		final Component pred = this.tabbedPane.getComponentAt(index - 1);
		final String predTitle = this.tabbedPane.getTitleAt(index - 1);
		this.tabbedPane.removeTabAt(index - 1);
		this.tabbedPane.insertTab(predTitle, null, pred, "", index);
		this.tabbedPane.setSelectedIndex(index - 1);
		// Tabs and tab-model rows are matched by index, so the tab model is moved by the same step
		// with upElement.
		this.tabModel.upElement(index);
	}

	private void doRight() {
		final int index = this.tabbedPane.getSelectedIndex();
		final int tabCount = this.tabbedPane.getTabCount();
		if (index + 1 >= tabCount)
			return;
		// Moves the right neighbour in front of the selected tab, then selects the selected tab's
		// new index, one higher. downElement mirrors the move in the tab model.
		final Component succ = this.tabbedPane.getComponentAt(index + 1);
		final String succTitle = this.tabbedPane.getTitleAt(index + 1);
		this.tabbedPane.removeTabAt(index + 1);
		this.tabbedPane.insertTab(succTitle, null, succ, "", index);
		this.tabbedPane.setSelectedIndex(index + 1);
		this.tabModel.downElement(index);
	}

	/**
	 * Copies chosen source tabs; with shift held the single chosen tab
	 * overwrites the selected tab, otherwise each one is copied into a new tab.
	 */
	private void doCopy(ActionEvent event) throws IOException {
		// Holding shift while pressing Copy switches to single selection and overwrites the
		// selected tab.
		boolean shiftDown = (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
		final String[][] result = getSrc(shiftDown);
		for (final String[] element : result) {
			// Without shift, each source tab gets a fresh tab from doNew, which becomes selected
			// and is then the copy target.
			if (!shiftDown)
				doNew();
			final int current = this.tabbedPane.getSelectedIndex();
			final String srcViewName = element[0];
			final String srcTabName = element[1];
			copy(this.viewPanel.getViewContext(), srcViewName, srcTabName, current);
		}
	}

	/**
	 * copy the given tab into the given index. The currently selected tab will
	 * be overwritten!
	 * 
	 * @param context
	 *            the view context to read the source from
	 * @param srcViewName
	 *            view name of the source tab
	 * @param srcMaskPane
	 *            name of the source tab
	 * @param pos
	 *            index of the target tab
	 * @throws IOException
	 *             if an IO error occurs
	 */
	private void copy(final ViewContext context, final String srcViewName, final String srcMaskPane, final int pos)
			throws IOException {
		// Single quotes are doubled for the SQL string literals below; for example a'b becomes
		// a''b.
		final String quotedViewName = srcViewName.replace("'", "''");
		final String quotedMaskPane = srcMaskPane.replace("'", "''");
		// copy tab
		final ViewModel tabSrcModel = ViewModelGenerators.generateViewModel(context, "XCNF_TAB", "T.VIEW_NAME='"
				+ quotedViewName + "' and T.MASK_PANE='" + quotedMaskPane + "' and T.FILTER_VALUE=1");
		final int columns = tabSrcModel.getColumnCount();
		for (int column = 0; column < columns; column++) {
			// Copies the first matching source row into row pos by column index, so the source and
			// tab model must share column order. Key and owner columns keep the target's values.
			if (ViewModels.isColumnIndexAnyOf(tabSrcModel, column, "VIEW_NAME", "MASK_KEY", "PANE_POSITION",
					"MASK_MODEL", "MASK_VIEWPANEL"))
				continue; // key and owner columns are not copied
			final Object value = tabSrcModel.getValueAt(0, column);
			this.tabModel.setValueAt(value, pos, column);
		}
		// The copied MASK_PANE is then applied to the tab title and the mask rows.
		setEdit(pos);

		// copy columns
		final ViewModel columnSrcModel = ViewModelGenerators.generateViewModel(context, "XCNF_COLUMN", "VIEW_NAME='"
				+ quotedViewName + "' and MASK_PANE='" + quotedMaskPane + "'");
		final int columnNameIndex = columnSrcModel.findColumn("COLUMN_NAME");
		final int maskPositionIndex = columnSrcModel.findColumn("MASK_POSITION");
		// The source columns are processed in ascending MASK_POSITION so that appending rebuilds
		// the original order.
		columnSrcModel.sort(maskPositionIndex, true);

		final ViewPanel availablePanel = this.cnfView.getAvailablePanel();
		final JTable table = availablePanel.getOptionalJTable().orElseThrow();
		final ViewModel availableModel = availablePanel.getViewModel();
		final int cnIndex = availableModel.findColumn("Att");

		// first: cleanup previous mask panel entries
		final JTable maskTable = this.cnfView.getMaskPanel(pos).getOptionalJTable().orElseThrow();
		// doExclude acts on the selected tab, so pos must be the selected tab. The row count is
		// read again after each pass until the mask table is empty.
		int exRows;
		for (exRows = maskTable.getRowCount(); exRows > 0; exRows = maskTable.getRowCount())
			for (int viewRowIndex = exRows - 1; viewRowIndex >= 0; viewRowIndex--) {
				JTables.selectViewRowOf(maskTable, viewRowIndex);
				doExclude();
			}

		// second: copy columns into mask panel entries
		int emptyRow = -1;
		// lastPos is the position the next included column will get; it advances for every source
		// row, including rows with a null position, which are skipped.
		int lastPos = -1;
		final int rows = columnSrcModel.getRowCount();
		for (int i = 0; i < rows; i++) {
			lastPos++;
			final String columnName = (String) columnSrcModel.getValueAt(i, columnNameIndex);
			Integer cPos = (Integer) columnSrcModel.getValueAt(i, maskPositionIndex);
			if (cPos == null)
				continue;

			// fill gaps in the mask positions with empty entries
			for (; cPos.intValue() > lastPos; lastPos++) {
				// Gaps are filled with "<empty>" entries. Example: source positions 0 and 3 give
				// the column, two empty entries at 1 and 2, then the column at 3.
				if (emptyRow == -1)
					emptyRow = findRow(availableModel, cnIndex, "<empty>");
				JTables.selectModelRowOf(table, emptyRow);
				doInclude();
			}
			// A source column with no matching available row is skipped and leaves no entry.
			final int row = findRow(availableModel, cnIndex, columnName);
			if (row == -1)
				continue;
			JTables.selectModelRowOf(table, row);
			doInclude();
		}
	}

	/**
	 * Finds the row whose value, or the text in its last parentheses, equals
	 * <code>value</code>.
	 */
	private static int findRow(final ViewModel viewModel, final int column, final String value) {
		final int rows = viewModel.getRowCount();
		for (int i = 0; i < rows; i++) {
			String dbValue = (String) viewModel.getValueAt(i, column);
			// startPos ends at the last '(', and the value is replaced by the text up to the
			// following ')'. Example: "a (b) (c)" is compared as "c", while "abc" is compared
			// whole.
			int startPos = -1;
			for (int pos = dbValue.indexOf('('); pos != -1; pos = dbValue.indexOf('(', startPos + 1))
				startPos = pos;
			if (startPos != -1) {
				final int endPos = dbValue.indexOf(')', startPos);
				dbValue = dbValue.substring(startPos + 1, endPos);
			}
			if (dbValue.equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * @return view name and tab name of each chosen source tab
	 */
	private String[][] getSrc(final boolean singleSelect) {
		// The source data is created on first use and then kept, so later copies reuse it.
		if (srcData == null)
			srcData = new XSrcData("XCNF_VIEW_TAB", this.viewPanel.getViewContext());

		final int[] selected = srcData.getSelected(singleSelect, null, this.viewPanel.getComponent());
		// An empty result makes the loop in doCopy do nothing.
		if ((selected == null) || (selected.length == 0))
			return new String[0][0];
		// Each pair holds VIEW_NAME first and MASK_PANE second, which is the order doCopy reads
		// them in.
		final ViewModel model = this.srcData.getViewModel();
		return IntStream.of(selected).mapToObj(row -> new String[] {
				ViewModels.getValueAt(model, row, "VIEW_NAME", String.class),
				ViewModels.getValueAt(model, row, "MASK_PANE", String.class) }).toArray(String[][]::new);
	}
}
