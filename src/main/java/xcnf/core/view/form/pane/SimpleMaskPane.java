/*
 * Shows the rows of a ViewModel as labelled fields in a grid, one mask item per row, and can
 * decide for each data row whether the mask is enabled. build only records the name, the column
 * count and the view panel; the Swing components are created lazily by deferredBuild on the first
 * isEmpty, fill, clear or reloading doRefresh. parseParams stores the data model and picks no
 * filter, a DIP expression filter or an integer value filter on one column. checkMustTransfer and
 * enableStatus evaluate that filter against a row. When the row is rejected, fill clears the
 * fields and sets the mustTransfer flag instead of loading, and mustTransfer() reads and resets
 * that flag.
 */
package xcnf.core.view.form.pane;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.JXPanel;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.configurable.XJConfigurable;
import xcnf.core.dip.DipException;
import xcnf.core.dip.DipNode;
import xcnf.core.dip.DipParser;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.XcnfParams;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.column.FocusPolicy;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.ViewTable;

/**
 * two grid form.
 */
public class SimpleMaskPane extends AbstractMaskPane {

	/** to be built. */
	protected boolean toBeBuild = true;

	/** allowed on null. */
	protected boolean allowOnNull;

	/** must transfer. */
	protected boolean mustTransfer;

	/** count of columns. */
	protected int myDisplayColumns;

	/** table. */
	protected ViewTable myCnfTable;

	/** mask items. */
	protected MaskItem[] myMaskItems = new MaskItem[0];

	/** command panel. */
	protected AbstractCmdPanel myCmdPanel;

	/**
	 * ViewModelに関する情報
	 */
	private ViewModel columnModel;

	/**
	 * column weights.
	 */
	private String myWeights;

	/** filter operator. */
	private enum FilterOperator {

		/** and. */
		AND,

		/** equal. */
		EQUAL,

		/** not equal. */
		NOT_EQUAL
	}

	/** filter type. */
	protected enum FilterType {

		/** no filter. */
		NO_FILTER,

		/** dip filter. */
		DIP_FILTER,

		/** value filter. */
		VALUE_FILTER
	}

	/** the filter type. */
	protected FilterType filterType = FilterType.NO_FILTER;

	/**
	 * {@code record} of filter.
	 *
	 * @param operator FilterOperator
	 * @param value Integer
	 * @param index int
	 */
	protected static record Filter(FilterOperator operator, Integer value, int index) {

		/**
		 * Parses the value as a decimal Integer, so a non-numeric value such as "x" makes
		 * Integer.valueOf throw NumberFormatException.
		 */
		static Filter of(FilterOperator operator, String value, int index) {
			return new Filter(operator, Integer.valueOf(value), index);
		}
	}

	/** the filter. */
	private Filter filter;

	/**
	 * Marker that switches parseParams to a DIP filter; parseDipFilter starts the expression two
	 * characters after it and ends it before the next '}'.
	 */
	private static final String DIP_FILTER_SPEC_BEGIN = ":{i";

	/** DIP specification for enable check */
	private String myDipSpec;

	/** DIP syntax tree */
	private DipNode myDipNode;

	/**
	 * default constructor.
	 */
	public SimpleMaskPane() {
		super();
		// Makes the mask panel its own focus cycle, so FocusPolicy decides the tab order among its
		// fields; every constructor does this.
		initFocusHandling();
	}

	/**
	 * constructor.
	 *
	 * @param layout LayoutManager
	 */
	public SimpleMaskPane(LayoutManager layout) {
		super(layout);
		initFocusHandling();
	}

	/**
	 * construct SimpleMask Pane using ViewModel.
	 *
	 * @param columnModel ViewModel
	 */
	public SimpleMaskPane(ViewModel columnModel) {
		super();
		initFocusHandling();

		// Without this constructor, setColumnModel must be called before deferredBuild, which
		// reads the row count of the column model.
		this.columnModel = columnModel;
	}

	private void initFocusHandling() {
		getMaskPanel().setFocusCycleRoot(true);
		getMaskPanel().setFocusTraversalPolicy(new FocusPolicy());
	}

	/**
	 * set ViewModelInfo to SimpleMaskPane.
	 *
	 * @param columnModel ViewModel
	 */
	@Override
	public final void setColumnModel(ViewModel columnModel) {
		this.columnModel = columnModel;
	}

	/**
	 * returs the ViewModel.
	 *
	 * @return ViewModel
	 */
	protected final ViewModel getColumnModel() {
		return columnModel;
	}

	@Override
	public void setCmdPanel(AbstractCmdPanel cmdPanel) {
		myCmdPanel = cmdPanel;
	}

	/**
	 * Only records the arguments; components are made later by deferredBuild, so build may run
	 * before parseParams has set the weights.
	 */
	@Override
	public void build(String name, int displayColumns, ViewPanel viewPanel) {
		myName = name;
		myDisplayColumns = displayColumns;
		myViewPanel = viewPanel;
	}

	/**
	 * accomplish build.
	 *
	 * @param displayColumns column number of layout
	 * @param viewPanel ViewPanel
	 */
	@SuppressWarnings("java:S6069")
	protected void deferredBuild(int displayColumns, ViewPanel viewPanel) {
		// Mask type 2 is the command-panel layout: no outer borders, a BorderLayout holder and no
		// vertical scroll bar.
		final boolean cmdPanelType = myViewPanel != null && myViewPanel.getMaskType() == 2;
		myCnfTable = viewPanel.getCnfTable();
		ViewModel model = viewPanel.getViewModel();
		// Each row of the column model becomes one mask item; getBaseRow maps it to a column of
		// the view model, or to -1 for a blank slot.
		final int itemCount = columnModel.getRowCount();
		setMaskItems(new MaskItem[itemCount]);
		// The grid never has more columns than items: 3 display columns with 2 items give 2
		// columns.
		final int columnNumberToDisplay = displayColumns > itemCount ? itemCount : displayColumns;
		GridbagPane itemPane = new GridbagPane();
		itemPane.setColumns(columnNumberToDisplay);
		// Uses the weights from the parenthesised part of the params; when there are none,
		// getWeights returns an empty array.
		itemPane.setWeights(getWeights(myWeights, columnNumberToDisplay));
		if (cmdPanelType) {
			itemPane.setCmdPanel();
		}

		for (int i = 0; i < itemCount; i++) {
			int baseRow = columnModel.getBaseRow(i);

			// -1 means the slot has no column, so an EmptyMaskItem keeps that grid position blank.
			if (baseRow == -1) {
				myMaskItems[i] = new EmptyMaskItem(model);
			} else {
				AbstractColumnDesc columnDesc = model.getColumnDesc(baseRow);
				myMaskItems[i] = new LabelMaskItem(columnDesc.createDataField(), model, baseRow);
			}
			itemPane.addItem(myMaskItems[i].getLabel(), myMaskItems[i].getField(), myMaskItems[i].getLines());
		}

		JPanel maskPanel = getMaskPanel();
		if (itemCount > 0) {
			itemPane.conclude();
			JComponent field = myMaskItems[0].getField();
			// A single field that is a scroll pane, a JXPanel or a configurable component, with a
			// label of exactly one blank, is shown alone and fills the whole panel, with no grid
			// or outer scroll pane.
			if (itemCount == 1 && checkInstance(field) && myMaskItems[0].getLabel() instanceof JLabel label
					&& label.getText() != null && " ".equals(label.getText())) {
				JPanel panel = new JPanel();
				panel.setLayout(new BorderLayout());
				Border border = cmdPanelType ? BorderFactory.createEmptyBorder()
					: new EmptyBorder(XCNFSettings.getInstance().getAreaBorder());
				panel.setBorder(border);
				panel.add(myMaskItems[0].getField());
				maskPanel.setLayout(new BorderLayout());
				maskPanel.add(panel, BorderLayout.CENTER);
				if (myCmdPanel != null) {
					maskPanel.add(myCmdPanel, BorderLayout.SOUTH);
				}
				maskPanel.repaint();
				// Marks the build as done so later isEmpty, fill and clear calls do not build
				// again.
				toBeBuild = false;
				return;
			}
		}
		itemPane.setBorder(cmdPanelType ? null : new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));
		JPanel panel = new JPanel(cmdPanelType ? new BorderLayout() : new VerticalFlowLayout());
		panel.add(itemPane);
		JScrollPane scrollPane = new JScrollPane(panel);
		// No horizontal scrolling is offered, so the grid must fit the width; vertical scrolling
		// appears as needed except for mask type 2.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(
				myViewPanel != null && myViewPanel.getMaskType() == 2
						? JScrollPane.VERTICAL_SCROLLBAR_NEVER
						: JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(XCNFSettings.getInstance().getScrollBarUnitIncrement());
		// Right clicks on the scroll area go to the view panel's context menu handler.
		scrollPane.addMouseListener(new MaskPaneContextMenuMouseListener(myViewPanel));
		maskPanel.setLayout(new BorderLayout());
		maskPanel.add(scrollPane, BorderLayout.CENTER);
		if (myCmdPanel != null) {
			maskPanel.add(myCmdPanel, BorderLayout.SOUTH);
		}
		maskPanel.repaint();
		toBeBuild = false;
	}

	/**
	 * Selects the field types that take the whole panel in the single-field case of deferredBuild.
	 */
	private static boolean checkInstance(JComponent field) {
		return field instanceof JScrollPane || field instanceof JXPanel || field instanceof XJConfigurable;
	}

	@Override
	public boolean isEmpty(int row) {
		if (toBeBuild) {
			deferredBuild(myDisplayColumns, myViewPanel);
		}
		// True as soon as any item reports the row empty; null entries are skipped, and with no
		// items the result is false.
		return Arrays.stream(myMaskItems).filter(Objects::nonNull).anyMatch(maskItem -> maskItem.isEmpty(row));
	}

	@Override
	protected void fill(int row, boolean selectionChanged, boolean refreshed) {
		if (toBeBuild) {
			deferredBuild(myDisplayColumns, myViewPanel);
		}
		// A filter that rejects the row has already cleared the fields, so nothing is loaded and
		// the caller learns this through mustTransfer().
		checkMustTransfer(row);
		if (mustTransfer) {
			return;
		}
		Arrays.stream(myMaskItems)
	    		.filter(Objects::nonNull)
	    		.forEach(maskItem  -> maskItem.loadValue(row));
	}

	/**
	 * For a DIP filter the flag is set to the negated result. For a value filter it is only ever
	 * set to true here, and it goes back to false only when mustTransfer() reads it.
	 */
	protected final void checkMustTransfer(int row) {
		if (filterType == FilterType.NO_FILTER) {
			return;
		}

		DataModel dataModel = getModel();
		if (filterType == FilterType.DIP_FILTER) {
			mustTransfer = !evaluateDip(dataModel, row);
			if (mustTransfer) {
				clear();
			}
			return;
		}

		// The filter column must hold Integer values; any other type fails this cast with
		// ClassCastException.
		Integer value = (Integer)dataModel.getValueAt(row, filter.index);
		if (value == null) {
			// A null value keeps the mask enabled only when the params began with '*'.
			if (!allowOnNull) {
				clear();
				mustTransfer = true;
			}
		} else if (!evaluateFilter(value)){
			clear();
			mustTransfer = true;
		}
	}

	/**
	 * AND tests for any shared bit: value 6 with mask 4 gives 6 & 4 = 4, so true, while value 2
	 * gives 0, so false. EQUAL and NOT_EQUAL compare the numbers.
	 */
	private boolean evaluateFilter(int value) {
		boolean z = switch (filter.operator) {
			case AND -> (value & filter.value) != 0;
			case EQUAL -> value == filter.value;
			case NOT_EQUAL -> value != filter.value;
		};
		return z;
	}

	protected boolean evaluateDip(DataModel dataModel, int row) {
		try {
			// The parameters bind the expression to the given row; the cast requires the data
			// model to be a ViewModel.
			XcnfParams myDipParams = new XcnfParams((ViewModel)dataModel);
			myDipParams.setRow(row);

			// the syntax tree is parsed once and reused
			if (myDipNode == null) {
				myDipNode = DipParser.parseExpr(myDipSpec, myDipParams);
			}
			DipValue res = myDipNode.evaluate(myDipParams);

			Object result = res.getValue();
			// Only a Boolean true enables the mask; a result of any other type disables it.
			return result instanceof Boolean booleanResult && booleanResult;
		} catch (DipException exc) {
			// A parse or evaluation error is reported and treated as disabled.
			Global.err(dataModel.getViewContext(), "can't enable/disable mask", exc);
			return false;
		}
	}

	@SuppressWarnings("java:S1854")
	@Override
	public void clear() {
		if (toBeBuild) {
			deferredBuild(myDisplayColumns, myViewPanel);
		}

		// When the mask sits in a tab, the selected tab's foreground color is reset to the
		// default.
		JComponent comp = (JComponent)getMaskPanel().getParent();
		if (comp instanceof JTabbedPane tabbedPane) {
			int index = tabbedPane.getSelectedIndex();
			if (index != -1) {
				tabbedPane.setForegroundAt(index, null);
			}
		}
		for (MaskItem element : myMaskItems) {
			if (element != null) {
				element.clearValue();
			}
		}
	}

	@Override
	public void parseParams(String params, DataModel dataModel) {
		// Stored before any early return, so getModel works even when params is null.
		this.dataModel = dataModel;
		if (params == null) {
			return;
		}

		// A DIP marker anywhere in the string takes precedence; weights and value-filter syntax
		// are then not read.
		int dipPos = params.indexOf(DIP_FILTER_SPEC_BEGIN);
		if (dipPos != -1) {
			filterType = FilterType.DIP_FILTER;
			parseDipFilter(params, dipPos + DIP_FILTER_SPEC_BEGIN.length(), true);
			return;
		}

		String parameter = params;
		// Optional weights come first in parentheses: "(1 2) * FLAGS &4" gives weights "1 2" and
		// leaves "* FLAGS &4".
		int parenStartPos = parameter.indexOf('(');
		if (parenStartPos != -1) {
			int parenEndPos = parameter.indexOf(')', parenStartPos);
			if (parenEndPos != -1) {
				myWeights = parameter.substring(parenStartPos + 1, parenEndPos).trim();
				parameter = parameter.substring(parenEndPos + 1).trim();
			}
		}

		if (parameter.isEmpty()) {
			return;
		}

		// The rest must read "[*] column filter"; a missing token makes nextToken throw
		// NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(parameter);
		String token = tokenizer.nextToken();
		if ("*".equals(token)) { // accepts null on mask
			allowOnNull = true;
			token = tokenizer.nextToken();
		}
		// For "* FLAGS &4" the column token is FLAGS and the definition is "&4", which yields an
		// AND filter with 4.
		parseFilterValue(token, tokenizer.nextToken());
	}

	/**
	 * With strip set, pos points just past the marker; if no '}' follows, indexOf returns -1 and
	 * substring throws. Without strip, the whole string is the expression.
	 */
	protected void parseDipFilter(String params, int pos, boolean strip) {
		if (strip) {
			int endPos = params.indexOf('}', pos);
			myDipSpec = params.substring(pos + 2, endPos);
		} else {
			myDipSpec = params;
		}
	}

	/**
	 * parse the filter definition.
	 *
	 * @param indexToken String
	 * @param filterDefinition String
	 */
	protected void parseFilterValue(String indexToken, String filterDefinition) {
		// findColumn gives a negative index for an unknown column name, which is rejected here.
		final int filterIndex = dataModel.findColumn(indexToken);
		if (filterIndex < 0) {
			throw new IllegalArgumentException("Unsupported filter configuration: filter column '" + indexToken
					+ "' is missing for filter '" + filterDefinition + "' on " + dataModel);
		}
		// "=3" gives EQUAL 3; "!=3" gives NOT_EQUAL 3 by skipping both characters; "&4" and a bare
		// "4" both give AND 4.
		Filter filter = switch (filterDefinition.charAt(0)) {
		case '=' -> Filter.of(FilterOperator.EQUAL, filterDefinition.substring(1), filterIndex);
		case '!' -> Filter.of(FilterOperator.NOT_EQUAL, filterDefinition.substring(2), filterIndex);
		case '&' -> Filter.of(FilterOperator.AND, filterDefinition.substring(1), filterIndex);
		default -> Filter.of(FilterOperator.AND, filterDefinition, filterIndex);
		};
		this.filter = filter;
		filterType = FilterType.VALUE_FILTER;
	}

	@Override
	public boolean mustTransfer() {
		// Reading the flag clears it, so each rejection is reported once.
		boolean result = mustTransfer;
		mustTransfer = false;
		return result;
	}

	@Override
	public boolean enableStatus(int row) {
		// Row -1 and an unfiltered mask are always enabled; other rows use the same tests as
		// checkMustTransfer but do not clear fields or touch the flag.
		if (row == -1 || filterType == FilterType.NO_FILTER) {
			return true;
		}

		DataModel dataModel = getModel();
		if (filterType == FilterType.DIP_FILTER) {
			return evaluateDip(dataModel, row);
		} 

		Integer value = (Integer)dataModel.getValueAt(row, filter.index);
		if (value == null) {
			return allowOnNull;
		} 

		return evaluateFilter(value);
	}

	/**
	 * returns the data model .
	 *
	 * @return DataModel
	 */
	protected DataModel getModel() {
		return dataModel;
	}

	@Override
	public void setFocusAt(int columnIndex) {
		// Focuses only the first item whose column matches; when nothing matches, nothing happens.
		for (MaskItem element : myMaskItems) {
			if (columnIndex == element.getColumn()) {
				element.setFocus();
				break;
			}
		}
	}

	@Override
	public MaskField getFieldAt(int columnIndex) {
		// Returns the field of the first item bound to the column, or null when none is.
		for (MaskItem element : myMaskItems) {
			if (columnIndex == element.getColumn()) {
				return element.getMaskField();
			}
		}
		return null;
	}

	/**
	 * returns the weights.
	 *
	 * @param weights weights
	 * @param columns columns
	 * @return weights
	 */
	@SuppressWarnings("squid:S3776")
	public static double[] getWeights(String weights, int columns) {
		// Without weights text the result is an empty array. Otherwise there is one weight per
		// column, with missing ones set to 1 and extra tokens ignored: "2 1" for 3 columns gives
		// [2.0, 1.0, 1.0]. A non-numeric token throws NumberFormatException.
		if (weights == null) {
			return new double[0];
		}

		double[] res = new double[columns];
		StringTokenizer tokenizer = new StringTokenizer(weights);
		for (int k = 0; k < columns; k++) {
			res[k] = tokenizer.hasMoreTokens() ? Double.parseDouble(tokenizer.nextToken()) : 1.;
		}
		return res;
	}

	@Override
	public boolean doRefresh(boolean reload) {
		// Builds only on a reload and always reports false.
		if (reload && toBeBuild) {
			deferredBuild(myDisplayColumns, myViewPanel);
		}
		return false;
	}

	/**
	 * マスクアイテムを設定します。
	 *
	 * @param maskItems MaskItem[]
	 */
	protected final void setMaskItems(MaskItem[] maskItems){
		// A null argument becomes an empty array, so the loops over the items need no check on the
		// array.
		myMaskItems = (maskItems == null) ? new MaskItem[]{} : maskItems;
	}

	/**
	 * returns the filter.
	 *
	 * @return filter Filter
	 */
	protected final Filter getFilter() {
		return filter;
	}
}
