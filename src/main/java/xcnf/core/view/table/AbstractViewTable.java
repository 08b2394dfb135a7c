/*
 * Shows a ViewModel in a Swing table whose columns come from a grid column model, where each grid
 * row describes one column, instead of being created automatically. configure builds the
 * TableColumn array once and rebuilds the column model in display order on every call. Header
 * drags write the new positions back to the grid model and the new widths to the column
 * descriptors; dependent columns pass their changes to their group or to a virtual master. A
 * header popup menu stores the clicked column in currentColumn, and its actions then sort that
 * column, size it to its content, or edit its options in a dialog. Selection passes through a
 * selection model that skips rows the view model reports as not selectable, and all cells share
 * one renderer.
 */
package xcnf.core.view.table;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJTable;
import xcnf.core.swing.XJTableHeader;
import xcnf.core.util.IntStreams;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescVirtual;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Table for table view.
 */
abstract class AbstractViewTable extends XJTable implements ViewTable {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractViewTable.class);

	/**
	 * Default click count on editor activation.
	 */
	private static final int ENABLING_CLICK_COUNT_DEFAULT = 2;

	/**
	 * Supplies the column options view panel.
	 */
	private final Supplier<ViewPanel> columnOptionsViewPanelSupplier = Suppliers.memoize(() -> XViewDialogs.makeViewPanel(getModel().getViewContext(), "XCNF_COLUMN_OPTIONS"));

	/**
	 * Global switch marker rendering flag.
	 */
	private boolean switchRendering;

	/**
	 * Global switch marker size.
	 */
	private int switchSize = 1;

	/**
	 * Default renderer for all cells.
	 */
	private transient XcnfRenderer defaultRenderer = new XcnfRenderer(switchRendering, switchSize);

	/**
	 * Actual context menu for column-related commands.
	 */
	private JPopupMenu contextMenu;

	/**
	 * Model index of the column the context menu was opened on.
	 */
	private int currentColumn;

	/**
	 * Flag for preview table.
	 */
	private boolean previewTable;

	/**
	 * Flag for no sort operation.
	 */
	private boolean noSort;

	/**
	 * Number of clicks to enable an editor component.
	 */
	private int editingClickCount = ENABLING_CLICK_COUNT_DEFAULT;

	/**
	 * Flag for resize event.
	 */
	private boolean resized;

	/**
	 * Flag for event not to be processed (e.g. on context menu invoke).
	 */
	private boolean skipEvent;

	/**
	 * Flag for view-only; disables cell editing (see {@link #isCellEditable(int, int)}).
	 */
	private final boolean viewOnly;

	/**
	 * The model of actual columns.
	 */
	protected GridColumnModel gridColumnModel;

	/**
	 * Columns used by this table.
	 */
	protected TableColumn[] tableColumns;

	/**
	 * Map from model column index to index in tableColumns.
	 */
	protected int[] columnMap;

	/**
	 * Actual column for sorting; -1 no.
	 */
	protected int columnToSort = -1;

	/**
	 * Indicator of actual ascending state.
	 */
	protected boolean ascendingSort = true;

	/**
	 * Constructor.
	 *
	 * @param viewModel       the target view model
	 * @param gridColumnModel the column model
	 * @param preview         for preview only
	 * @param viewOnly        for view only
	 */
	@SuppressWarnings("squid:S1699")
	AbstractViewTable(ViewModel viewModel, GridColumnModel gridColumnModel, boolean preview, boolean viewOnly) {
		// The superclass installs the view model; the steps below depend on it being set.
		super(viewModel);
		this.gridColumnModel = gridColumnModel;
		// With this on, a keystroke in a cell moves focus into the started editor instead of
		// leaving it on the table.
		setSurrendersFocusOnKeystroke(true);
		// The listener only traces focus changes; the method references passed to addArgument are
		// evaluated only when trace logging is enabled.
		addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {
				LOGGER.atTrace().setMessage("Focus lost: source: {}, opposite: {}").addArgument(event::getSource).addArgument(event::getOppositeComponent).log();
			}

			@Override
			public void focusGained(FocusEvent event) {
				LOGGER.atTrace().setMessage("Focus gained: source: {}, opposite: {}").addArgument(event::getSource).addArgument(event::getOppositeComponent).log();
			}
		});
		// configure reads gridColumnModel, so it must run after the assignment above; it builds
		// tableColumns and installs the column model.
		configure();
		// The header comes from createDefaultTableHeader and is an XJTableHeader; this handler
		// drives shift-click sizing, saving after resizes and the popup menu.
		getTableHeader().addMouseListener(new HeaderMouseHandler());
		previewTable = preview;
		this.viewOnly = viewOnly;
	}

	/**
	 * Constructor.
	 *
	 * @param viewModel       the target view model
	 * @param gridColumnModel the column model
	 */
	AbstractViewTable(ViewModel viewModel, GridColumnModel gridColumnModel) {
		this(viewModel, gridColumnModel, false, false);
	}

	/**
	 * Creates the table header renderer.
	 *
	 * @return the table cell renderer
	 */
	protected abstract TableCellRenderer createTableHeaderRenderer();

	@Override
	public void configure() {
		// The no-argument form gives each column the header renderer and leaves the header's own
		// default renderer unchanged.
		configure(false, true);
	}

	@Override
	public final ViewModel getModel() {
		// The cast relies on the constructor having passed a ViewModel to the superclass.
		return (ViewModel) super.getModel();
	}

	@Override
	public final ViewPanel getViewPanel() {
		return getModel().getViewPanel();
	}

	@Override
	public final JTable getComponent() {
		return this;
	}

	@Override
	public final void setSurrendersFocusOnKeystroke(boolean surrendersFocusOnKeystroke) {
		super.setSurrendersFocusOnKeystroke(surrendersFocusOnKeystroke);
	}

	@Override
	public final synchronized void addFocusListener(FocusListener listener) {
		super.addFocusListener(listener);
	}

	@Override
	protected final ListSelectionModel createDefaultSelectionModel() {
		// JTable calls this while it is being constructed, so every table starts with the
		// selectable-row filtering of SelectableListSelectionModel.
		return new SelectableListSelectionModel();
	}

	@Override
	public final ListSelectionModel getSelectionModel() {
		return super.getSelectionModel();
	}

	@Override
	public final void setSelectionModel(ListSelectionModel newModel) {
		super.setSelectionModel(newModel);
	}

	@Override
	protected final XJTableHeader createDefaultTableHeader() {
		return new XJTableHeader();
	}

	@Override
	public final XJTableHeader getTableHeader() {
		// The cast relies on createDefaultTableHeader and setTableHeader installing only an
		// XJTableHeader or null.
		return (XJTableHeader) super.getTableHeader();
	}

	@Override
	public final void setTableHeader(JTableHeader tableHeader) {
		// Rejecting other header types keeps the cast in getTableHeader valid.
		Preconditions.checkArgument(tableHeader == null || tableHeader instanceof XJTableHeader);
		super.setTableHeader(tableHeader);
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		// viewOnly is fixed at construction and overrides whatever the superclass allows.
		return !viewOnly && super.isCellEditable(row, column);
	}

	/**
	 * Open context menu.
	 *
	 * @param event the mouse event (source of popup)
	 */
	protected void openContextMenu(final MouseEvent event) {
		// Preview tables get no column menu.
		if (previewTable) {
			return;
		}
		// A point outside every header column yields -1 and opens nothing.
		final int tableCol = getTableHeader().columnAtPoint(event.getPoint());
		if (tableCol < 0) {
			return;
		}
		// Stored as a model index; the menu actions read it later and convert it back to a view
		// index where they need one.
		currentColumn = convertColumnIndexToModel(tableCol);
		// The menu is built on first use and then reused, so its entries reflect whether a view
		// panel existed at that moment.
		if (contextMenu == null) {
			makeContextMenu();
		}

		contextMenu.show(event.getComponent(), event.getX(), event.getY());
	}

	/**
	 * Creates the context menu for this table.
	 */
	protected void makeContextMenu() {
		contextMenu = new JPopupMenu(Labels.columnCommandsLabel());
		// Sorting and the options dialog both work through the view panel, so those entries appear
		// only when one exists.
		if (getViewPanel() != null) {
			contextMenu.add(new SortAction());
			contextMenu.add(new SpecialSortAction());
		}
		contextMenu.add(new OptimizeColumnAction());
		contextMenu.add(new OptimizeColumnFullAction());
		if (getViewPanel() != null) {
			contextMenu.add(new OptionsAction());
		}
	}

	/**
	 * Sort data table.
	 */
	private void sort() {
		sort(currentColumn, false, true);
	}

	/**
	 * Sort data table with special mode.
	 */
	private void specialSort() {
		sort(currentColumn, true, true);
	}

	/**
	 * Optimize size of current column (as with control key, i.e. without header).
	 */
	private void optSize() {
		// currentColumn is a model index, while optSize(int, boolean) expects a view index.
		final int tableCol = convertColumnIndexToView(currentColumn);
		optSize(tableCol, false);
	}

	/**
	 * Optimize size of current column including its header.
	 */
	private void optSizeFull() {
		final int tableCol = convertColumnIndexToView(currentColumn);
		optSize(tableCol, true);
	}

	/**
	 * Options for the selected column (if pane is present).
	 */
	private void options() {
		// The current settings go into row 0 of the shared options model, the dialog is shown and,
		// unless it is cancelled, the chosen alignment, colour and switch marker are written back.
		final ViewContext context = getViewPanel().getViewContext();
		final ViewModel targetViewModel = getModel();
		final AbstractColumnDesc columnDesc = targetViewModel.getColumnDesc(currentColumn);

		final ViewPanel columnOptionsViewPanel = columnOptionsViewPanelSupplier.get();
		final ViewModel columnOptionsViewModel = columnOptionsViewPanel.getViewModel();
		final int usrAlignNr = ColumnDescs.getUsrAlign(columnDesc.align);
		// A user alignment of 0 is shown as an empty field rather than as a number.
		ViewModels.setValueAt(columnOptionsViewModel, usrAlignNr == 0 ? null : Integer.valueOf(usrAlignNr), 0, "ALIGN_NR");
		ViewModels.setValueAt(columnOptionsViewModel, Integer.valueOf(columnDesc.tableColourNr), 0, "TABLE_COLOUR_NR");
		// The switch box starts checked only when this column is the model's current switch
		// column.
		Boolean switchRend = targetViewModel.getSwitchColumn() == currentColumn ? Boolean.TRUE : Boolean.FALSE;
		ViewModels.setValueAt(columnOptionsViewModel, switchRend, 0, "SWITCH_REND");
		// A null result means the dialog was closed without confirming, so nothing changes.
		final ViewPanel res = XViewDialogs.openDialog(new XViewDialogs.XViewDialogBaseConfig(context, Global.getMainFrame(), getViewPanel().getComponent(), columnOptionsViewPanel.getViewName()), columnOptionsViewPanel);
		if (res == null) {
			return;
		}
		Integer alignNr = ViewModels.getValueAt(columnOptionsViewModel, 0, "ALIGN_NR", Integer.class);
		Integer tableColourNr = ViewModels.getValueAt(columnOptionsViewModel, 0, "TABLE_COLOUR_NR", Integer.class);
		// A colour of 0 falls back to the colour stored for this view and column in the
		// xcnf_column table. No row gives null, which setOptions turns into 0, and a failed query
		// is logged and leaves 0.
		if (tableColourNr != null && tableColourNr.intValue() == 0) {
			try {
				final String sql = "select colour_nr from xcnf_column where view_name=? and column_name=?";
				tableColourNr = SqlExecutor.selectOptionalValue(context, "select colour_nr from xcnf_column where view_name=? and column_name=?", Integer.class, columnDesc.viewName, columnDesc.getColumnName()).orElse(null);
			} catch (SQLException ignored) {
				Loggers.logIgnoredThrowable(LOGGER, ignored);
			}
		}
		switchRend = ViewModels.getValueAt(columnOptionsViewModel, 0, "SWITCH_REND", Boolean.class);

		// Dependent columns share their settings with their group or virtual master, so they take
		// a separate path.
		if (columnDesc.dependent) {
			optionsForHiddenColumn(tableColourNr, alignNr);
		} else {
			setOptions(targetViewModel, currentColumn, alignNr, tableColourNr);
		}
		// Checking the box makes this column the switch column; unchecking it clears the switch
		// column only if it was this one, leaving another column's marker alone.
		if (switchRend.booleanValue()) {
			targetViewModel.setSwitchColumn(currentColumn, XcnfRenderer.NONE_COLOR);
		} else if (targetViewModel.getSwitchColumn() == currentColumn) {
			targetViewModel.setSwitchColumn(-1, null);
		}
		// Refilling the mask pane and repainting make the new alignment and colours visible at
		// once.
		getViewPanel().fillMaskPane(MaskPane.FillReason.LOAD_PANE);
		repaint();
	}

	/**
	 * Applies the chosen options to a dependent column, either via its virtual
	 * master column or to all columns of its dependent group.
	 */
	private void optionsForHiddenColumn(Integer tableColourNr, Integer alignNr) {
		ViewModel targetViewModel = getModel();
		AbstractColumnDesc columnDesc = targetViewModel.getColumnDesc(currentColumn);
		final ViewModel columnOptionsViewModel = columnOptionsViewPanelSupplier.get().getViewModel();
		final Integer maskColourNr = ViewModels.getValueAt(columnOptionsViewModel, 0, "MASK_COLOUR_NR", Integer.class);

		final AbstractColumnDesc[] cds = targetViewModel.getAllColumnDescs();
		// Without a virtual master, the options are copied across the run of dependent columns
		// around currentColumn.
		final int master = ColumnDescVirtual.getMasterColumn(cds, currentColumn);
		if (master == -1 || !(targetViewModel.getColumnDesc(master) instanceof ColumnDescVirtual)) {
			// Walks left from currentColumn, stopping before a plain column and stopping after
			// updating a virtual one, which heads the group. Example: with 2 virtual, 3 and 4
			// dependent and 5 plain, currentColumn 4 updates 4, 3 and 2.
			for (int k = currentColumn; k >= 0; k--) {
				final AbstractColumnDesc next = targetViewModel.getColumnDesc(k);
				if (!next.dependent && !next.virtual) {
					break;
				}
				setOptions(targetViewModel, k, alignNr, tableColourNr);
				if (next.virtual) {
					break;
				}
			}
			final int columns = targetViewModel.getColumnCount();
			// Walks right over the dependent columns that follow; in the example above, column 5
			// ends the walk at once.
			for (int k = currentColumn + 1; k < columns; k++) {
				final AbstractColumnDesc next = targetViewModel.getColumnDesc(k);
				if (!next.dependent) {
					break;
				}
				setOptions(targetViewModel, k, alignNr, tableColourNr);
			}
			return;
		}

		// With a virtual master, calcUsrAlign combines the column's alignment with the chosen
		// number (null counts as 0), alignToSwing derives a second form of it, and the master
		// stores both forms plus both colours for currentColumn, with nulls as 0;
		// configureDependent runs only after all four values are assigned.
		final int userAlign = ColumnDescs.calcUsrAlign(columnDesc.align, alignNr != null ? alignNr.intValue() : 0);
		final int swingAlign = ColumnDescs.alignToSwing(userAlign);
		((ColumnDescVirtual) targetViewModel.getColumnDesc(master)).assignValue(cds, ColumnDescVirtual.Type.ALIGN,
				currentColumn, Integer.valueOf(userAlign));
		((ColumnDescVirtual) targetViewModel.getColumnDesc(master)).assignValue(cds, ColumnDescVirtual.Type.ALIGNMENT,
				currentColumn, Integer.valueOf(swingAlign));
		((ColumnDescVirtual) targetViewModel.getColumnDesc(master)).assignValue(cds, ColumnDescVirtual.Type.TABLE_COLOUR,
				currentColumn, Integer.valueOf(tableColourNr != null ? tableColourNr.intValue() : 0));
		((ColumnDescVirtual) targetViewModel.getColumnDesc(master)).assignValue(cds, ColumnDescVirtual.Type.MASK_COLOUR,
				currentColumn, Integer.valueOf(maskColourNr != null ? maskColourNr.intValue() : 0));
		((ColumnDescVirtual) targetViewModel.getColumnDesc(master)).configureDependent(GridColumnModel.COLUMN_TYPE, cds, master);
	}

	/**
	 * A null alignment or colour is stored as 0, matching the empty alignment field the dialog
	 * shows for 0.
	 */
	private static void setOptions(ViewModel model, int column, Integer alignNr, Integer tableColourNr) {
		final AbstractColumnDesc columnDesc = model.getColumnDesc(column);
		columnDesc.setUsrAlign(alignNr != null ? alignNr.intValue() : 0);
		columnDesc.tableColourNr = tableColourNr != null ? tableColourNr.intValue() : 0;
	}

	/** {@inheritDoc} */
	@Override
	public void doLayout() {
		// Without a header there is no resize in progress to record.
		if (getTableHeader() == null) {
			super.doLayout();
			return;
		}
		// The resizing column is read before the superclass layout, which sets the column widths,
		// so the width read afterwards is the one the drag produced.
		final TableColumn resizingColumn = getTableHeader().getResizingColumn();
		super.doLayout();
		// Layouts that are not caused by a header drag leave the column descriptors untouched.
		if (resizingColumn == null) {
			return;
		}

		final ViewModel viewModel = getModel();
		final int column = resizingColumn.getModelIndex();
		final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(column);
		// A dependent column passes its new width to its group; any other column just records its
		// own width.
		if (columnDesc.dependent) {
			layoutHiddenColumn(resizingColumn, viewModel, column);
		} else {
			columnDesc.setColumnWidth(resizingColumn.getWidth());
		}
	}

	private void layoutHiddenColumn(TableColumn resizingColumn, final ViewModel viewModel, final int column) {
		final int width = resizingColumn.getWidth();
		final AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
		final int master = ColumnDescVirtual.getMasterColumn(cds, column);
		// The same master test as in optionsForHiddenColumn decides between updating the group
		// directly and going through the virtual master.
		if (master == -1 || !(viewModel.getColumnDesc(master) instanceof ColumnDescVirtual)) {
			resizeColumns(viewModel, column, width);
		} else {
			((ColumnDescVirtual) viewModel.getColumnDesc(master)).assignValue(cds, ColumnDescVirtual.Type.WIDTH, column, Integer.valueOf(width));
			((ColumnDescVirtual) viewModel.getColumnDesc(master)).configureDependent(GridColumnModel.COLUMN_TYPE, cds, master);
		}
		// This is the only place that sets resized, so mouseReleased reapplies widths and saves
		// the layout only after a dependent column was resized.
		resized = true;
	}

	private static void resizeColumns(final ViewModel viewModel, final int column, final int width) {
		// Walking left, dependent columns take the width and the walk continues; the first
		// non-dependent column ends it, and takes the width too if it is virtual. Example: with 2
		// virtual and 3 and 4 dependent, resizing 4 to 90 sets 4, 3 and 2 to 90.
		for (int k = column; k >= 0; k--) {
			final AbstractColumnDesc next = viewModel.getColumnDesc(k);
			if (next.dependent) {
				next.setColumnWidth(width);
			} else {
				if (next.virtual) {
					next.setColumnWidth(width);
				}
				break;
			}
		}

		final int columns = viewModel.getColumnCount();
		// Walking right, dependent columns take the width until the first non-dependent column.
		for (int k = column + 1; k < columns; k++) {
			final AbstractColumnDesc next = viewModel.getColumnDesc(k);
			if (!next.dependent) {
				break;
			} else {
				next.setColumnWidth(width);
			}
		}
	}

	/**
	 * Applies the stored column widths to the table columns.
	 */
	@Override
	public void layoutDataTable() {
		// Each view column is matched to its descriptor by column name; a width of -1 means no
		// width is stored, so that column keeps its current preferred width.
		final ViewModel model = getModel();
		final int columns = getColumnCount();
		for (int k = 0; k < columns; k++) {
			final AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(model, getColumnName(k));
			if (columnDesc != null && columnDesc.columnWidth != -1) {
				final TableColumn tableColumn = getColumn(getColumnName(k));
				tableColumn.setPreferredWidth(columnDesc.columnWidth);
			}
		}
	}

	@Override
	public final void resetHeader() {
		// Clearing columnToSort makes the next sort on any column start ascending; the repaint
		// redraws the header with the cleared state.
		columnToSort = -1;
		getTableHeader().repaint();
	}

	/**
	 * Disables sorting for this table.
	 */
	@Override
	public final void setNoSort() {
		// Once set, every sort request is refused with an information dialog; nothing in this
		// class clears the flag.
		noSort = true;
	}

	@Override
	public final void optSize(boolean withHeader) {
		// Sizes every visible column by view index, with or without header text for all of them
		// alike.
		final int columns = getColumnCount();
		for (int k = 0; k < columns; k++) {
			optSize(k, withHeader);
		}
	}

	/**
	 * Adjust column width to appropriate size; CTRL key switch for column header
	 * width, too.
	 *
	 * @param event the source event
	 */
	protected void optSize(final MouseEvent event) {
		final int tableCol = getTableHeader().columnAtPoint(event.getPoint());
		if (tableCol < 0) {
			return;
		}
		// Holding CTRL leaves the header out, so a shift-click sizes to header and cells, and a
		// shift-CTRL-click to cells only.
		final boolean withHeader = !event.isControlDown();
		optSize(tableCol, withHeader);
	}

	private void optSize(final int columnIndex, final boolean withHeader) {
		// Renders every row of the column without selection or focus and keeps the widest
		// preferred width, then adds 5. Example: cells 40 and 63 wide with a header 80 wide give
		// 85 with header and 68 without; an empty table gives 5 without header.
		int optimalWidth = 0;
		final int rows = getRowCount();
		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			final TableCellRenderer cellRenderer = getCellRenderer(rowIndex, columnIndex);
			final Object value = getValueAt(rowIndex, columnIndex);
			final Component renderedComponent = cellRenderer.getTableCellRendererComponent(this, value, false, false, rowIndex, columnIndex);
			final Dimension preferredSize = renderedComponent.getPreferredSize();
			if (optimalWidth < preferredSize.width) {
				optimalWidth = preferredSize.width;
			}
		}

		final TableColumn tableColumn = getColumnModel().getColumn(columnIndex);
		if (withHeader) {
			final Object headerValue = tableColumn.getHeaderValue();
			final Component cellComponent = tableColumn.getHeaderRenderer().getTableCellRendererComponent(this, headerValue, false, false, 0, columnIndex);
			final Dimension hdim = cellComponent.getPreferredSize();
			if (optimalWidth < hdim.width) {
				optimalWidth = hdim.width;
			}
		}
		tableColumn.setPreferredWidth(optimalWidth + 5);
	}

	/**
	 * Sort data form table column; option CTRL special sort.
	 *
	 * @param targetColumn    the model index of the target column
	 * @param ctrl            the ctrl key switch
	 * @param selectFirstRow  whether to select the first row after sorting
	 */
	private void sort(final int targetColumn, final boolean ctrl, final boolean selectFirstRow) {
		// The horizontal scroll position is saved here and restored at the end, so the table keeps
		// its sideways position after sorting and selecting the first row.
		JScrollBar scrollBar = null;
		int scrollValue = 0;
		if (getViewPanel() != null) {
			final JScrollPane scrollPane = getViewPanel().getScrollPane();
			if (scrollPane != null) {
				scrollBar = scrollPane.getHorizontalScrollBar();
				scrollValue = scrollBar.getValue();
			}
		}

		// The same column toggles the direction; a new column starts ascending. Example: after an
		// ascending sort on column 3, sorting column 3 again goes descending.
		if (targetColumn == columnToSort) {
			ascendingSort = !ascendingSort;
		} else {
			columnToSort = targetColumn;
			ascendingSort = true;
		}
		// When CTRL sorting is not possible for this column, the direction flip is undone and an
		// information dialog reports it; columnToSort still points at the column.
		if (ctrl && !getModel().canCtrlSort(targetColumn)) {
			ascendingSort = !ascendingSort;
			JOptionPane.showMessageDialog(Global.getMainFrame(), "Spezielles Sortieren (CTRL) nach ausgew\u00e4hlter Spalte nicht m\u00f6glich", Labels.sortLabel(), JOptionPane.INFORMATION_MESSAGE);
		} else if (noSort || getModel().sort(targetColumn, ascendingSort, ctrl, false)) {
			ascendingSort = !ascendingSort;
			resetHeader();
			JOptionPane.showMessageDialog(Global.getMainFrame(), "Sortieren nach ausgew\u00e4hlter Spalte nicht m\u00f6glich", Labels.sortLabel(), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// Only a successful sort selects the first row and repaints the header.
			if (selectFirstRow) {
				ViewPanels.selectFirstRowOf(getViewPanel());
			}
			getTableHeader().repaint();
		}

		if (getViewPanel() != null && scrollBar != null) {
			scrollBar.setValue(scrollValue);
		}
	}

	/**
	 * Expand or collapse table.
	 *
	 * @param expand the expansion flag
	 */
	@Override
	public void setExpanded(boolean expand) {
		// Reconfiguring after the model change rebuilds the column model and resets the sort
		// state.
		getModel().setExpanded(expand);
		configure();
	}

	/**
	 * Moves the selected rows up by one.
	 */
	@Override
	public void upElement() {
		final int[] viewRows = getSelectedRows();
		if (viewRows.length == 0) {
			return;
		}
		ViewModel viewModel = getModel();
		// The model moves the row and returns its new model index, which is then selected again.
		if (viewRows.length == 1) {
			final int row = viewModel.upElement(convertRowIndexToModel(viewRows[0]));
			JTables.selectModelRowOf(this, row);
		} else if (viewRows.length > 1) {
			// A block already at the top, or a selection with gaps, is left as it is. Example:
			// view rows 3, 4 and 5 move; rows 3 and 5 do not.
			if (viewRows[0] == 0) {
				return;
			}
			for (int i = 1; i < viewRows.length; i++) {
				if (viewRows[i - 1] + 1 != viewRows[i]) {
					return;
				}
			}
			final int[] modelRows = new int[viewRows.length];
			// Rows move top row first, each call returning its new model index; the first and last
			// of these bound the new selection.
			for (int i = 0; i < viewRows.length; i++) {
				modelRows[i] = viewModel.upElement(convertRowIndexToModel(viewRows[i]));
			}
			this.setRowSelectionInterval(//
					convertRowIndexToView(modelRows[0]), //
					convertRowIndexToView(modelRows[viewRows.length - 1]));
		}
	}

	/**
	 * Moves the selected rows down by one.
	 */
	@Override
	public void downElement() {
		// An empty selection matches neither branch and does nothing.
		final int[] viewRows = getSelectedRows();
		ViewModel viewModel = getModel();
		if (viewRows.length == 1) {
			final int row = viewModel.downElement(convertRowIndexToModel(viewRows[0]));
			JTables.selectModelRowOf(this, row);
		} else if (viewRows.length > 1) {
			// A block that touches the last row, or a selection with gaps, is left as it is.
			if (viewRows[viewRows.length - 1] == getRowCount() - 1) {
				return;
			}
			for (int i = 1; i < viewRows.length; i++) {
				if (viewRows[i - 1] + 1 != viewRows[i]) {
					return;
				}
			}
			final int[] modelRows = new int[viewRows.length];
			// Here the bottom row moves first, the mirror of upElement's top-first order.
			for (int i = viewRows.length - 1; i >= 0; i--) {
				modelRows[i] = viewModel.downElement(convertRowIndexToModel(viewRows[i]));
			}
			this.setRowSelectionInterval(//
					convertRowIndexToView(modelRows[0]), //
					convertRowIndexToView(modelRows[viewRows.length - 1]));
		}
	}

	/**
	 * Configure table columns according to grid column model.
	 * 
	 * @param columnModel the grid column model.
	 */
	@Override
	public final void configure(GridColumnModel columnModel) {
		// The column model is rebuilt from the new grid model, but existing tableColumns are kept
		// unless setTcNull cleared them first.
		this.gridColumnModel = columnModel;
		configure();
	}

	/**
	 * Configure table columns.
	 */
	private void configureTableColumns(final boolean assignTableHeaderDefaultRenderer, final boolean assignHeaderRendererToEachTableColumn) {
		// Grid model columns 4 and 5 hold each grid row's column name and header label.
		final int nameIndex = 4;
		final int labelIndex = 5;

		final ViewModel model = getModel();
		// Each grid row describes one column, so both arrays get one slot per grid row.
		final int columnCount = gridColumnModel.getRowCount();
		tableColumns = new TableColumn[columnCount];
		columnMap = new int[columnCount];
		// A single header renderer instance is shared by every column.
		final TableCellRenderer headerRenderer = createTableHeaderRenderer();
		for (int i = 0; i < columnCount; i++) {
			String columnName = (String) gridColumnModel.getValueAt(i, nameIndex);
			String labelName = (String) gridColumnModel.getValueAt(i, labelIndex);

			// A name unknown to the view model gives model index -1: the column is still created,
			// but gets no editor and no columnMap entry. columnMap is indexed by model column, so
			// model indexes must stay below the grid row count.
			final int modelIndex = model.findColumn(columnName);
			tableColumns[i] = new TableColumn(modelIndex);
			tableColumns[i].setIdentifier(columnName);
			if (assignHeaderRendererToEachTableColumn) {
				tableColumns[i].setHeaderRenderer(headerRenderer);
			}
			tableColumns[i].setHeaderValue(labelName);
			if (modelIndex != -1) {
				columnMap[modelIndex] = i;
				final AbstractColumnDesc columnDesc = model.getColumnDesc(modelIndex);
				final TableCellEditor cellEditor = columnDesc.getEditor();
				tableColumns[i].setCellEditor(cellEditor);
			}
		}
		if (assignTableHeaderDefaultRenderer) {
			// A separate renderer instance becomes the header's default renderer when requested.
			getTableHeader().setDefaultRenderer(createTableHeaderRenderer());
		}
	}

	/**
	 * Builds the column model from the present, non-virtual grid columns.
	 */
	private void configureColumnModel() {
		// map is indexed by display position and holds the grid row shown there; grid column 0 is
		// the present flag, 1 the position and 13 the virtual flag.
		final int columnCount = gridColumnModel.getRowCount();
		final int[] map = new int[columnCount];
		Arrays.fill(map, -1);
		for (int i = 0; i < columnCount; i++) {
			boolean present = ViewModels.getValueAt(gridColumnModel, i, 0, Boolean.class).booleanValue();
			boolean virtual = ViewModels.getValueAt(gridColumnModel, i, 13, Boolean.class).booleanValue();
			if (present && !virtual) {
				int pos = ViewModels.getValueAt(gridColumnModel, i, 1, Integer.class).intValue();
				// Positions beyond the row count are dropped, and when two rows share a position
				// the later one wins. Example: rows A at position 1, B at position 0 and an absent
				// C give map [1, 0, -1] and the columns B, A.
				if (pos < columnCount) {
					map[pos] = i;
				}
			}
		}
		final DefaultTableColumnModel dtcm = new DefaultTableColumnModel();
		// Columns are added in position order, and empty slots (-1) are skipped.
		for (int i = 0; i < columnCount; i++) {
			if (map[i] >= 0 && map[i] < tableColumns.length) {
				dtcm.addColumn(tableColumns[map[i]]);
			}
		}
		// Replacing the column model discards the previous column order; the positions in the grid
		// model are what carry it into the new model.
		setColumnModel(dtcm);
	}

	/**
	 * Configure this table.
	 *
	 * @param assignTableHeaderDefaultRenderer the assign table header default
	 *                                         renderer flag
	 * @param assignHeaderRendererToEachTableColumn the assign header renderer to
	 *                                              each table column flag
	 */
	protected final void configure(boolean assignTableHeaderDefaultRenderer, final boolean assignHeaderRendererToEachTableColumn) {
		// Every configure resets the sort state, so a rebuilt table never keeps an earlier sort
		// column.
		columnToSort = -1;
		ascendingSort = true;
		// tableColumns are built once and reused until setTcNull clears them, while the column
		// model is rebuilt on every call.
		if (gridColumnModel != null && tableColumns == null) {
			configureTableColumns(assignTableHeaderDefaultRenderer, assignHeaderRendererToEachTableColumn);
		}
		if (gridColumnModel != null) {
			configureColumnModel();
		}
		// The header's tooltips are reset after the columns change.
		getTableHeader().resetToolTips();
	}

	/**
	 * Set table columns to null so that they are recreated on the next configuration.
	 */
	@Override
	public final void setTcNull() {
		// The next configure then rebuilds the columns, their editors and columnMap from
		// gridColumnModel.
		tableColumns = null;
	}

	@Override
	public final boolean getAutoCreateColumnsFromModel() {
		// Returning false keeps JTable from replacing the configured columns when the model
		// reports a structure change.
		return false;
	}

	@Override
	public final void setDefaultRenderer(XcnfRenderer renderer) {
		// Null restores a new renderer built from the current switch marker settings.
		defaultRenderer = Objects.requireNonNullElseGet(renderer, () -> new XcnfRenderer(switchRendering, switchSize));
	}

	@Override
	public final XcnfRenderer getDefaultRenderer() {
		return defaultRenderer;
	}

	@Override
	public final void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer) {
		// Renderers per column class are not stored; getDefaultRenderer(Class) returns the one
		// shared renderer for every class.
		LOGGER.atError().setMessage("NOTE that setting of default renderes per column class is effectively unsupported!").log();
	}

	@Override
	public final XcnfRenderer getDefaultRenderer(Class<?> columnClass) {
		return defaultRenderer;
	}

	@Override
	public Editor<?> getBaseCellEditor(final int columnIndex) {
		// The model column index goes through columnMap to its TableColumn, whose editor
		// configureTableColumns took from the column descriptor.
		return (Editor<?>) tableColumns[columnMap[columnIndex]].getCellEditor();
	}

	@Override
	public final void setSwitchRendering(boolean switchRendering, int switchSize) {
		// Storing the values lets a renderer recreated by setDefaultRenderer(null) start with the
		// same marker settings.
		this.switchRendering = switchRendering;
		this.switchSize = switchSize;
		if (defaultRenderer != null) {
			defaultRenderer.setSwitchRendering(switchRendering, switchSize);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void columnMoved(TableColumnModelEvent event) {
		// JTable reports each step of a header drag; on a real move the two grid rows swap their
		// position values, so configureColumnModel reproduces the new order. Example: grid rows 7
		// and 2 at positions 0 and 1 end at positions 1 and 0.
		super.columnMoved(event);
		if (event.getFromIndex() != event.getToIndex()) {
			int fromIndex = columnMap[convertColumnIndexToModel(event.getFromIndex())];
			int toIndex = columnMap[convertColumnIndexToModel(event.getToIndex())];

			Integer toValue = ViewModels.getValueAt(gridColumnModel, toIndex, 1, Integer.class);
			Integer fromValue = ViewModels.getValueAt(gridColumnModel, fromIndex, 1, Integer.class);
			gridColumnModel.setValueAt(toValue, fromIndex, 1);
			gridColumnModel.setValueAt(fromValue, toIndex, 1);
			// The new order is saved only when the layout question setting is on and a view panel
			// exists.
			if (XCNFSettings.getInstance().isLayoutQuestion() && getViewPanel() != null) {
				getViewPanel().saveColumnConfig();
			}
		}
	}

	@Override
	public final int getEditingClickCount() {
		return editingClickCount;
	}

	@Override
	public final void setEditingClickCount(int clickCount) {
		editingClickCount = clickCount;
	}

	@Override
	public final void setPreviewTable(boolean previewTable) {
		this.previewTable = previewTable;
	}

	/** {@inheritDoc} */
	@Override
	public final String getToolTipText(MouseEvent event) {
		final Point point = event.getPoint();
		final int viewRowIndex = rowAtPoint(point);
		if (viewRowIndex == -1) {
			return null;
		}
		final int modelRowIndex = convertRowIndexToModel(viewRowIndex);
		if (modelRowIndex < 0) {
			return null;
		}
		final int col = columnAtPoint(point);
		final int columnIndex = convertColumnIndexToModel(col);
		if (columnIndex < 0) {
			return null;
		}
		final ViewModel model = getModel();
		final Object value = model.getValueAt(modelRowIndex, columnIndex);
		final AbstractColumnDesc columnDesc = model.getColumnDesc(columnIndex);
		// The tooltip text is the cell's rendered text, measured with a label in the table's font.
		final String tip = columnDesc.getRenderedValue(model, modelRowIndex, value);

		final JLabel sizeLabel = new JLabel();
		sizeLabel.setText(tip);
		sizeLabel.setFont(getFont());
		final Dimension dim = sizeLabel.getPreferredSize();

		final TableColumn tableColumn = getColumnModel().getColumn(col);
		// A tip is shown only when the column is narrower than the text plus 4 pixels. Example:
		// text 120 wide in a column 100 wide gives the tip; in a column 130 wide it gives none.
		if (tableColumn.getWidth() < dim.width + 4) {
			return tip;
		} else {
			return null;
		}
	}

	@Override
	public final void setEnabled(boolean newValue) {
		// The view panel's editability follows the table's enabled state.
		if (getViewPanel() != null) {
			getViewPanel().setEditable(newValue);
		}
		super.setEnabled(newValue);
	}

	/** {@inheritDoc} */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		// Rows not mapped to a value render as an empty label without calling the renderer.
		if (!ViewModels.isMappedToValue(getModel(), row)) {
			return new JLabel();
		} else {
			final Component renderedComponent = super.prepareRenderer(renderer, row, column);
			// Rows the model marks as not selectable get the disabled colour, unless the renderer
			// already used the selection background.
			if (!Objects.equals(renderedComponent.getBackground(), getSelectionBackground()) && !getModel().isSelectable(row)) {
				final Color background = XCNFSettings.getInstance().getDisabledColor();
				renderedComponent.setBackground(background);
			}
			return renderedComponent;
		}
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("viewPanel", getViewPanel()).toString();
	}

	/**
	 * Selection model that only selects rows the view model reports as selectable.
	 */
	private final class SelectableListSelectionModel extends DefaultListSelectionModel {

		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public final void addSelectionInterval(int startInclusive, int endInclusive) {
			LOGGER.trace("add [{}..{}]", startInclusive, endInclusive);

			// -1 marks no row and is ignored.
			if (startInclusive == -1 || endInclusive == -1) {
				return;
			} else if (getSelectionMode() == SINGLE_SELECTION) {
				// In single selection mode adding works as setting, so the single-row rule of
				// setSelectionInterval applies.
				setSelectionInterval(startInclusive, endInclusive);
				return;
			}

			// Rows are added one at a time, each firing a change; valueIsAdjusting is switched on
			// for the loop, unless a caller already did so, and restored in finally so listeners
			// see the burst as one adjustment.
			boolean wasValueIsAdjusting = super.getValueIsAdjusting();
			try {
				if (!wasValueIsAdjusting) {
					setValueIsAdjusting(true);
				}
				IntStream.rangeClosed(startInclusive, endInclusive).filter(selected -> getModel().isSelectable(selected)).forEach(selected -> super.addSelectionInterval(selected, selected));
			} finally {
				if (!wasValueIsAdjusting) {
					setValueIsAdjusting(false);
				}
			}
		}

		@Override
		public final void setSelectionInterval(int startInclusive, int endInclusive) {
			LOGGER.trace("set [{}..{}]", startInclusive, endInclusive);

			if (startInclusive == -1 || endInclusive == -1) {
				return;
			} else if (getSelectionMode() == SINGLE_SELECTION) {
				// Single selection mode selects one selectable row from the range, the first in
				// IntStreams.reverseRangeClosed order; if none is selectable the selection stays
				// unchanged.
				IntStreams.reverseRangeClosed(startInclusive, endInclusive).filter(selected -> getModel().isSelectable(selected)).findFirst().ifPresent(selected -> super.setSelectionInterval(selected, selected));
				return;
			}
			// If every row in the range is selectable the range is set as given; if none is, the
			// selection is cleared.
			final OptionalInt firstNonSelectable = IntStream.rangeClosed(startInclusive, endInclusive).filter(selected -> !getModel().isSelectable(selected)).findFirst();
			if (!firstNonSelectable.isPresent()) {
				super.setSelectionInterval(startInclusive, endInclusive);
				return;
			}
			final OptionalInt firstSelectable = IntStream.rangeClosed(startInclusive, endInclusive).filter(selected -> getModel().isSelectable(selected)).findFirst();
			if (!firstSelectable.isPresent()) {
				clearSelection();
				return;
			}
			int remainingStartInclusive;
			// Otherwise the selectable rows before the first blocked row are set, or only the
			// first selectable row when it lies past that row, and the rest goes through the
			// filtering addSelectionInterval. Example: range 2..6 with row 4 blocked sets 2..3 and
			// adds 5..6; with row 2 blocked it sets 3..3 and adds 4..6.
			if (firstSelectable.getAsInt() < firstNonSelectable.getAsInt()) {
				super.setSelectionInterval(firstSelectable.getAsInt(), firstNonSelectable.getAsInt() - 1);
				remainingStartInclusive = firstNonSelectable.getAsInt() + 1;
			} else {
				super.setSelectionInterval(firstSelectable.getAsInt(), firstSelectable.getAsInt());
				remainingStartInclusive = firstSelectable.getAsInt() + 1;
			}

			if (remainingStartInclusive <= endInclusive) {
				addSelectionInterval(remainingStartInclusive, endInclusive);
			}
		}
	}

	/**
	 * Table header mouse handler.
	 */
	protected final class HeaderMouseHandler extends MouseAdapter {

		/** {@inheritDoc} */
		@Override
		public void mouseClicked(final MouseEvent event) {
			// A click is ignored when a running cell edit cannot be stopped, or when it follows a
			// popup release flagged by skipEvent.
			if (!EditorControl.stopEditing() || skipEvent) {
				return;
			}

			// Only a shift-click sizes the clicked column; plain clicks do nothing here.
			if (event.isShiftDown()) {
				optSize(event);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void mouseReleased(final MouseEvent event) {
			// After a drag that resized a dependent column, the stored widths are reapplied and,
			// when the layout question setting is on, layout and config are saved.
			if (resized) {
				layoutDataTable();
				if (XCNFSettings.getInstance().isLayoutQuestion() && getViewPanel() != null) {
					getViewPanel().saveColumnLayout();
					getViewPanel().saveColumnConfig();
				}
				resized = false;
			}
			// skipEvent is set on a popup release so the click event that follows is ignored, and
			// any other release clears it.
			if (event.isPopupTrigger()) {
				skipEvent = true;
				openContextMenu(event);
			} else {
				skipEvent = false;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void mousePressed(final MouseEvent event) {
			// Popup triggers arrive on press on some platforms and on release on others, so both
			// handlers check for them.
			if (event.isPopupTrigger()) {
				openContextMenu(event);
			}
		}
	}

	/**
	 * Each of the five menu actions reads currentColumn, which openContextMenu sets just before
	 * showing the menu.
	 */
	private final class SortAction extends AbstractAction {
		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		public SortAction() {
			super(Labels.sortLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Sorts without CTRL mode and selects the first row afterwards.
			sort();
		}
	}

	private final class SpecialSortAction extends AbstractAction {
		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		public SpecialSortAction() {
			super(Labels.specialSortLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Sorts in CTRL mode; columns that do not support it get an information dialog
			// instead.
			specialSort();
		}
	}

	private final class OptimizeColumnAction extends AbstractAction {
		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		public OptimizeColumnAction() {
			super(Labels.optimalColumnWidthLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Sizes the column to its cells only, leaving out the header text.
			optSize();
		}
	}

	private final class OptimizeColumnFullAction extends AbstractAction {
		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		public OptimizeColumnFullAction() {
			super(Labels.advancedOptimalColumnWidthLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Sizes the column to its cells and its header text.
			optSizeFull();
		}
	}

	private final class OptionsAction extends AbstractAction {
		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		public OptionsAction() {
			super(Labels.optionsLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Opens the column options dialog; this entry exists only when a view panel was
			// present when the menu was built.
			options();
		}
	}
}
