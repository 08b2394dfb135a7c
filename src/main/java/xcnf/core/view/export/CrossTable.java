/*
 * Builds a cross table from a source view model, using configuration rows loaded for one view,
 * profile and user, and either shows it as a new grid frame (xcnf mode) or writes it to an Excel
 * file. exportModel runs a fixed pipeline: load the configuration, append computed columns to the
 * source, resolve header, label and value columns per group, and build sorted group models of
 * distinct header and label keys. It then fills header texts, label cells and aggregated value
 * cells. Each header key becomes a column block and each label key a row, and source rows are
 * combined into CrossValue cells where the two meet. Almost all state sits in instance fields that
 * setupIndizes writes and every later step reads, so the steps must run in the order exportModel
 * calls them.
 */
package xcnf.core.view.export;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JInternalFrame;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.keylist.Keylist;
import xcnf.core.swing.dialog.JOptionPanes;
import xcnf.core.util.DocumentViewer;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.ColumnDescVirtual;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.FormattingDoubleRenderer;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.FilterModels;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.query.Condition;

/**
 * The main class that executes Waterframe (Kreuztabelle) and Export to Excel.
 */
public final class CrossTable {

	private static final Logger LOGGER = LoggerFactory.getLogger(CrossTable.class);
	
	/**
	 * Column type flags stored in COLUMN_TYPE. getGroupMap and putZtColumnsInGroups test them as
	 * bits, while the selectors and the switch in exportModel compare exact values.
	 */
	private final static int HEADER_COLUMN = 0x1;

	private final static int LABEL_COLUMN = 0x2;

	private final static int VALUE_COLUMN = 0x4;

	/**
	 * Slots of the present array that setFunc and hasFunc use to drop repeated aggregation codes.
	 * Slot 0 is taken by code 0, and codes 1, 2, 4, 8, 16 and 32 map to slots 1 through 6 in turn.
	 */
	private final static int N_FUNCTION_PRESENT_INDEX = 0x1;

	private final static int SUM_FUNCTION_PRESENT_INDEX = 0x2;

	private final static int MITTELWERT_FUNCTION_PRESENT_INDEX = 0x3;

	private final static int MIN_FUNCTION_PRESENT_INDEX = 0x4;

	private final static int MAX_FUNCTION_PRESENT_INDEX = 0x5;

	private final static int N_DIFF_FUNCTION_PRESENT_INDEX = 0x6;
	
	/**
	 * A virtual column name; the corresponding column in a group model shows the group key.
	 */
	public final static String VIRTUAL_KEY_COLUMN_NAME = "$key";

	/**
	 * A virtual column name; the corresponding column in a group model shows the source row index.
	 */
	public final static String VIRTUAL_ROW_COLUMN_NAME = "$row";

	private static final String LINE_BREAK = "<br>";

	private final ViewContext context;
	
	/**
	 * When true, the result is a dstModel shown in a frame. When false, cells go to xlsxWriter and
	 * dstModel stays null.
	 */
	private boolean xcnfMode;

	private ViewModel dstModel;

	private ViewFrame dstFrame;

	private ViewModel srcModel;

	/**
	 * Shared renderer that initColumnDesc gives to every destination column without a renderer of
	 * its own.
	 */
	private final CrossRenderer renderer = new CrossRenderer();
	
	/**
	 * Configuration rows for the current view, profile and user. setupIndizes switches its
	 * selectors on and off many times, so filtered row indices are only valid under the filter
	 * state they were read in, while getBaseRow indices stay stable.
	 */
	private FilterModel myZtModel;

	private AbstractSelector ztModelTypeSelector;

	private AbstractSelector ztModelIdSelector;

	private String myViewName;

	private String myProfileName;

	/**
	 * Computed columns appended to srcModel before any column name is resolved, so the
	 * configuration may name them. They are also handed to the cross frame's command panel.
	 */
	private AdditionalColumn[] addColumn;

	/**
	 * Distinct IDs of header groups in descending order. A position in this array is the group
	 * index used by every per-group array below.
	 */
	private int[] headerGroupMap;

	/**
	 * Distinct IDs of label groups in ascending order. Label groups are stacked vertically in this
	 * order.
	 */
	private int[] labelGroupMap;

	/**
	 * Source column index of every header configuration row across all groups, one entry per row,
	 * in the order the filtered model returns them.
	 */
	private int[] hIndexAll;

	/**
	 * For group g and entry k, holds hIndexAll[k] when group g also uses that column, else -1, so
	 * header lines line up across groups. Example: hIndexAll {3, 5, 8} and a group using only 5
	 * gives {-1, 5, -1}.
	 */
	private int[][] hlIndex;

	/**
	 * Parallel with labelFunc and labelParam, with one slot per output label column. A label
	 * column with two aggregation codes takes two slots that share one LabelDesc.
	 */
	private LabelDesc[] labelDescs;

	private int[] labelFunc;

	/**
	 * Parameter token for slots whose code is 64 or 128. Other slots stay null.
	 */
	private String[] labelParam;

	/**
	 * For each label group, the slot index of each configuration row and code of that group, or -1
	 * when getMapIndex finds no slot.
	 */
	private int[][] labelMapIndex;

	/**
	 * vIndex, vFunc, vParam, vdFunc and renderers are parallel per header group. Each has one
	 * entry per output value column after AGG_FUNC entries with several codes are split.
	 */
	private int[][] vIndex;

	private int[][] vFunc;

	private String[][] vParam;

	private boolean[][] vdFunc;

	private CellRenderer[][] renderers;

	/**
	 * Source column indices whose values form the key of each header group. When none is flagged
	 * IS_KEY, every header column of the group is used.
	 */
	private int[][] headerKey;

	private int[][] labelKeys;

	/**
	 * Scratch result of getSorted holding the direction of each returned sort column. Callers take
	 * the reference right after each call, because the next call replaces it.
	 */
	private boolean[] ascending;

	/**
	 * Sort columns and directions for each header and label group. They start as source column
	 * indices and, after makeGroupIndex, become column positions in the group model.
	 */
	private int[][] headerSort;

	private boolean[][] headerSortAsc;

	private int[][] labelSort;

	private boolean[][] labelSortAsc;

	/**
	 * Excel mode only: the running CrossValue per destination cell, keyed by getDataKey. It is
	 * created in exportLabelValues, so writes made before that point are not aggregated.
	 */
	private Map<String, CrossValue> dataMap;

	/**
	 * Excel target. It must exist before exportModel runs, because the column limit check and
	 * every writeLabel and writeData call use it.
	 */
	private XlsxWriter xlsxWriter;

	/**
	 * For each header group, maps a column name to the base row of its configuration row. It
	 * covers that group's rows and every label row, and is used to look up labels and Excel
	 * formats per section.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String,Integer>[] ztGroupedMap;

	/**
	 * Table for each headerKey
	 */
	private ViewModel[] headers;

	/**
	 * List for each labelKey
	 */
	private ViewModel[] labels;

	/**
	 * Internal flag, if header columns are required (waterfall)
	 */
	private boolean checkHeaderColumn;

	/**
	 * Optional renderer that makeDstFrame puts on the cross frame's table when setDefaultRenderer
	 * succeeded.
	 */
	private XcnfRenderer defaultRenderer;

	/**
	 * Scratch flags for reduceFunc, indexed by the slot constants above.
	 */
	private final boolean[] present = new boolean[7];

	/**
	 * Constructs the {@code CrossTable}.
	 * 
	 * @param context
	 *            the context for this crosstable
	 */
	public CrossTable(ViewContext context) {
		this.context = context;
	}
	
	/**
	 * Constructs a {@code CrossTable} table.
	 * 
	 * @param context
	 *            the context for this crosstable
	 * @param check
	 *            if a header is needed (waterfall)
	 */
	public CrossTable(ViewContext context, boolean check) {
		this(context);
		checkHeaderColumn = check;
	}

	/**
	 * Returns an action to construct a crosstable for source model.
	 * 
	 * @param text
	 *            the name of the menu item.
	 * @param srcModel
	 *            the source model for the crosstable
	 * @return the action for the menu item
	 */
	public static Action getAction(String text, final ViewModel srcModel) {
		return new AbstractAction(text) {

			private static final long serialVersionUID = 1L;
			
			@Override
			public void actionPerformed(ActionEvent event) {
				ViewPanel viewPanel = srcModel.getViewPanel();
				// When the model has a panel, a copy limited to the rows selected at the moment
				// the action fires is passed on. Otherwise the model itself is used.
				ViewModel viewModel = viewPanel == null ? srcModel
						: srcModel.copy(ViewPanels.selectedModelRowsOf(viewPanel), false);
				CrossTable.configure(viewModel);
			}
		};
	}

	/**
	 * Opens the configuration frame for the source view. The command panel receives the source
	 * model and is initialised before the frame is generated from that panel.
	 */
	private static void configure(ViewModel srcModel) {

		String viewName = srcModel.getViewDesc().getViewName();
		String name = "XCNF_EE";

		ViewFrameGenerator vfg = ViewFrameGenerator.generator(srcModel.getViewContext());
		vfg.viewName("XCNF_EE");
		vfg.columnModifier(ColumnDescModifier.of("VIEW_NAME initParams " + viewName + " VIEW_NAME editable 0"));
		// Single quotes are doubled so the view name stays one SQL string literal. A view named
		// a'b becomes view_name='a''b'.
		vfg.andWhere("view_name='" + viewName.replace("'", "''") + "'");

		ViewPanel viewPanel = vfg.generateViewPanel();
		// The cast throws ClassCastException unless the generated panel's command panel is a
		// CmdPanelEe.
		CmdPanelEe cmd = (CmdPanelEe) viewPanel.getCmdPanel();
		cmd.setUsrDialog(true);
		cmd.setSrcModel(srcModel);
		viewPanel.init();

		vfg.viewPanel(viewPanel);
		vfg.generateViewFrame().setVisible(true);
		
	}

	/**
	 * Chooses between the frame output and the Excel output; export reads it.
	 */
	void setXcnf(boolean xcnf) {
		this.xcnfMode = xcnf;
	}

	private IllegalArgumentException createMissingColumnExcption(String columnName) {
		return new IllegalArgumentException("can't find column " + columnName + " in model " + myZtModel.getViewDesc().getViewName());
	}

	/**
	 * Runs the whole pipeline for one export. The order of the calls below matters, because each
	 * step reads fields filled by the steps before it.
	 */
	private void exportModel(ViewModel src, String viewName, String profileName, int benutzerNr, boolean sortAll) throws IOException, UserErrorException {

		srcModel = src;
		myViewName = viewName;
		myProfileName = profileName;

		myZtModel = (FilterModel) ViewModelGenerators.generateViewModel(context, "XCNF_ZT_EE", true);

		// Loads only the configuration rows of this view, profile and user. Every later step reads
		// from this model.
		myZtModel.refresh(Condition.of("ZT.VIEW_NAME=? and ZT.PROFILE_NAME=? and ZT.ERZ_BENUTZER_NR=?", viewName, profileName, benutzerNr));

		boolean hasCol = false;
		boolean hasRow = false;
		int rows = myZtModel.getRowCount();
		// Checks for at least one header row and one label row, comparing COLUMN_TYPE by exact
		// value.
		for (int row = 0; row < rows; row++) {
			Integer typ = ViewModels.getValueAt(myZtModel, row, "COLUMN_TYPE", Integer.class);
			if (typ != null) {
				switch (typ.intValue()) {
				case HEADER_COLUMN:
					hasCol = true;
					break;
				case LABEL_COLUMN:
					hasRow = true;
					break;
				default:
					break;
				}
			}
		}
		// When no header or label column is configured, a row for a constant key column is
		// inserted in its place, so later steps still find a column of each kind.
		if (!hasCol) {
			insertVirtualColumn("$col", HEADER_COLUMN);
		}
		if (!hasRow) {
			insertVirtualColumn("$label", LABEL_COLUMN);
		}

		// Two selectors filter the configuration by COLUMN_TYPE and by ID. setupIndizes switches
		// them to walk the groups one at a time.
		ztModelTypeSelector = FilterModels.addSelector(myZtModel, "COLUMN_TYPE", 8);
		ztModelIdSelector = FilterModels.addSelector(myZtModel, "ID", 6);

		// Computed columns must exist in srcModel before setupIndizes resolves column names.
		addAddColumns();
		headerGroupMap = getGroupMap(HEADER_COLUMN, true);
		labelGroupMap = getGroupMap(LABEL_COLUMN, false);
		putZtColumnsInGroups();

		setupIndizes(); // gets the needed metadata around waterfall / cross
						// table and puts it in member fields
		setupHeaders();
		setupLabels();
		// In frame mode the destination model and all its columns are built now, because the
		// export steps write into its column labels and cells.
		if (xcnfMode) {
			makeDstModel();
		} else {
			// Excel mode only estimates the column count and warns when it passes the sheet limit.
			// The export still goes on.
			int columns = labelDescs.length + Stream.of(headers).mapToInt(TableModel::getRowCount).sum() * vIndex.length;
			if (columns > xlsxWriter.getMaxExcelColumns()) {
				String msg = "Spaltenanzahl > " + xlsxWriter.getMaxExcelColumns() + ": mehr als Excel erlaubt!";
				JOptionPanes.showWarnMessageDialog(dstFrame, msg);
			}
		}

		// Header texts are written first, then the lower part. In frame mode the labels are
		// wrapped in HTML last, after every step has appended its <br>-separated lines.
		exportTop();
		exportBottom();
		if (xcnfMode) {
			wrapColumnLabelsWithHtml();
		}

		// Rows are sorted by label columns only on request, and only in frame mode, where dstModel
		// exists.
		if (sortAll && dstModel != null) {
			sortDstModel();
		}
	}

	/**
	 * Adds a configuration row for a constant key column. Its ADD_COLUMN_TYPE holds the
	 * ConstantColumn class name followed by parameters, which makeAddColumn later splits at the
	 * first space. The key flag and SORT 1 make it the group key and the first sort column.
	 */
	private void insertVirtualColumn(String columnName, int columnType) {
		int newRow = myZtModel.insertRow();

		ViewModels.setValueAt(myZtModel, ConstantColumn.class.getName() + " " + columnName + " Alle", newRow, "ADD_COLUMN_TYPE");
		ViewModels.setValueAt(myZtModel, columnName, newRow, "COLUMN_NAME");
		ViewModels.setValueAt(myZtModel, columnType, newRow, "COLUMN_TYPE");
		ViewModels.setValueAt(myZtModel, " ", newRow, "C_COLUMN_LABEL");
		ViewModels.setValueAt(myZtModel, Boolean.TRUE, newRow, "IS_KEY");
		ViewModels.setValueAt(myZtModel, 1, newRow, "SORT");

		myZtModel.confirm();
	}

	/**
	 * Each label becomes centred HTML, so the <br> separators show as line breaks in the Swing
	 * table header.
	 */
	private void wrapColumnLabelsWithHtml() {
		Stream.of(dstModel.getAllColumnDescs()).forEach(columnDesc -> columnDesc.columnLabel = "<html><p align=\"center\">" + columnDesc.columnLabel + "</p></html>");
	}

	/**
	 * The destination model is confirmed before the frame is built on it.
	 */
	private void exportXcnf(ViewModel src, String viewName, String profileName, int benutzerNr, boolean sortAll) throws IOException, UserErrorException, SQLException {
		exportModel(src, viewName, profileName, benutzerNr, sortAll);
		dstModel.confirm();
		makeDstFrame();
		dstFrame.setVisible(true);
	}
	
	/**
	 * Exports the source model and shows it as cross table frame or in excel.
	 * 
	 * @param src
	 *            the source model
	 * @param viewName
	 *            the name of the view
	 * @param profileName
	 *            the name of the profile
	 * @param benutzerNr
	 *            the user id
	 * @param sortAll
	 *            true, if all columns should be sorted
	 * @throws IOException
	 * @throws UserErrorException
	 * @throws SQLException
	 */
	public void export(ViewModel src, String viewName, String profileName, int benutzerNr, boolean sortAll) throws IOException, UserErrorException, SQLException {
		if (xcnfMode) {
			exportXcnf(src, viewName, profileName, benutzerNr, sortAll);
		} else {
			exportXlsx(src, viewName, profileName, benutzerNr, sortAll);
		}
	}

	void exportXlsx(ViewModel src, String viewName, String profileName, int benutzerNr, boolean sortAll) throws UserErrorException, IOException {
		// The workbook goes to a new temporary file, which is then handed to the document viewer.
		// The viewer asks to save the file elsewhere if it can't show it.
		Path writePath = Files.createTempFile("WaterFrame", ".xlsx");
		exportXlsxToFile(src, viewName, profileName, benutzerNr, sortAll, writePath);
		DocumentViewer.showDocumentOrAskToSaveOnFailure(writePath.toFile());
	}

	/**
	 * Exports to an excel file.
	 * 
	 * @param src
	 *            the source model
	 * @param viewName
	 *            the name of the view
	 * @param profileName
	 *            the name of the profile
	 * @param benutzerNr
	 *            the user id
	 * @param sortAll
	 *            true, if all columns should be sorted
	 * @param writePath
	 *            the path of the excel file
	 * @throws IOException
	 * @throws UserErrorException
	 */
	public void exportXlsxToFile(ViewModel src, String viewName, String profileName, int benutzerNr, boolean sortAll, Path writePath) throws IOException, UserErrorException {
		// The writer and its sheet must exist before exportModel, which checks the writer's column
		// limit and writes cells as it goes. The file is only completed by writeAndClose.
		xlsxWriter = new XlsxWriter(writePath, false);
		xlsxWriter.openSheet(null);

		exportModel(src, viewName, profileName, benutzerNr, sortAll);

		xlsxWriter.writeAndClose();
	}

	/**
	 * Re-evaluates the configuration model. It is called after all selectors are off, so every row
	 * is visible again.
	 */
	private void selectProfile() {
		myZtModel.evaluate();
	}

	private void addAddColumns() {
		// Creates one additional column per configuration row that has an ADD_COLUMN_TYPE, in row
		// order.
		addColumn = IntStream.range(0, myZtModel.getRowCount())
				.mapToObj(row -> ViewModels.getValueAt(myZtModel, row, "ADD_COLUMN_TYPE", String.class))
				.filter(Objects::nonNull)
				.map(addColumnType -> makeAddColumn(myZtModel.getViewContext(), addColumnType))
				.toArray(AdditionalColumn[]::new);
		addColumnsToModel(srcModel, addColumn);
	}

	/**
	 * Appends the descriptors after the existing columns, then fills each new cell row by row. New
	 * column j lands at index columns + j.
	 */
	private static void addColumnsToModel(ViewModel model, AdditionalColumn[] addColumns) {
		int columns = model.getColumnCount();

		AbstractColumnDesc[] columnDescs = Stream.of(addColumns)
				.map(addColumn -> addColumn.makeCd(model))
				.toArray(AbstractColumnDesc[]::new);

		model.addColumns(columnDescs);

		int rows = model.getRowCount();
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < addColumns.length; column++) {
				Object value = addColumns[column].makeValue(model, row);
				model.setValueAt(value, row, columns + column);
			}
		}
	}

	/**
	 * Splits the spec at the first space into a class name and a parameter string. Example:
	 * "pkg.Foo a b" creates pkg.Foo and passes it "a b".
	 */
	static AdditionalColumn makeAddColumn(ViewContext viewContext, String typeWithOptionalParams) {

		int pos = typeWithOptionalParams.indexOf(' ');
		String type;
		String params;
		if (pos != -1) {
			type = typeWithOptionalParams.substring(0, pos);
			params = typeWithOptionalParams.substring(pos + 1);
		} else {
			type = typeWithOptionalParams;
			params = null;
		}
		try {
			AdditionalColumn addColumn = ViewContexts.newInstanceOf(viewContext, type, AdditionalColumn.class);
			addColumn.parseParams(params);
			return addColumn;
		} catch (IllegalAccessException | InstantiationException | ClassNotFoundException exc) {
			LOGGER.debug("", exc);
			AdditionalColumn addColumn = new ConstantColumn();
			addColumn.parseParams(type);
			return addColumn;
		}
	}

	/**
	 * Returns the distinct IDs of configuration rows whose COLUMN_TYPE has the given bit, sorted
	 * ascending, or descending when reverse is set.
	 */
	private int[] getGroupMap(int columnType, boolean reverse) {
		int[] groupMap = IntStream.range(0, myZtModel.getRowCount())
				.filter(row -> {
					Integer type = ViewModels.getValueAt(myZtModel, row, "COLUMN_TYPE", Integer.class);
					return type != null && (type.intValue() & columnType) != 0;
				})
				.map(row -> ViewModels.getValueAt(myZtModel, row, "ID", Integer.class).intValue())
				.distinct()
				.toArray();
		return sortGroupMap(groupMap, reverse);
	}

	/**
	 * Sorts in place and returns the same array.
	 */
	private static int[] sortGroupMap(int[] groupMap, boolean reverse) {
		Arrays.sort(groupMap);
		if (reverse) {
			ArrayUtils.reverse(groupMap);
		}
		return groupMap;
	}

	/**
	 * Builds one column-name lookup per header group, so labels and formats can be found per
	 * section.
	 */
	@SuppressWarnings("boxing")
	private void putZtColumnsInGroups() {

		ztGroupedMap = new HashMap[headerGroupMap.length];
		for (int headerGroup = 0; headerGroup < headerGroupMap.length; headerGroup++) {
			ztGroupedMap[headerGroup] = new HashMap<>();
			int rows = myZtModel.getRowCount();
			for (int row = 0; row < rows; row++) {
				Integer id = ViewModels.getValueAt(myZtModel, row, "ID", Integer.class);
				Integer type = ViewModels.getValueAt(myZtModel, row, "COLUMN_TYPE", Integer.class);
				int columnType = type != null ? type.intValue() : -1;
				// A row belongs to the group when its ID matches or when it is a label row, so
				// label rows appear in every group's map. A later row with the same column name
				// replaces an earlier one.
				if (id == headerGroupMap[headerGroup] || (columnType & LABEL_COLUMN) != 0) {
					String columnName = ViewModels.getValueAt(myZtModel, row, "COLUMN_NAME", String.class);
					ztGroupedMap[headerGroup].put(columnName, myZtModel.getBaseRow(row));
				}
			}
		}
	}

	/**
	 * Reads the configuration into the per-group index arrays in three stages: label slots, then
	 * label group maps, then header and value columns per header group. Each stage changes the
	 * selectors and re-evaluates before it reads rows, and row indices are only used under that
	 * state.
	 */
	private void setupIndizes() throws UserErrorException {
		Map<String, LabelDesc> nameLabelMap;
		List<String> names;
		int rows;
		nameLabelMap = new HashMap<>();
		// Only label rows are read here, and at least one is required.
		myZtModel.enableSelector(ztModelTypeSelector, Integer.valueOf(LABEL_COLUMN));
		myZtModel.evaluate();
		rows = myZtModel.getRowCount();
		if (rows == 0) {
			throw new UserErrorException("keine \"Label-Columns\" definiert");
		}
		names = new ArrayList<>();
		for (int row = 0; row < rows; row++) {
			String columnName = ViewModels.getValueAt(myZtModel, row, "COLUMN_NAME", String.class);
			// A missing AGG_FUNC counts as code 0, which is a plain label column without
			// aggregation.
			String func = ViewModels.getOptionalValueAt(myZtModel, row, "AGG_FUNC", String.class).orElse("0");
			String param = ViewModels.getValueAt(myZtModel, row, "AGG_PARAM", String.class);
			Boolean display = ViewModels.getValueAt(myZtModel, row, "AGG_DISPLAY", Boolean.class);
			Integer id = ViewModels.getValueAt(myZtModel, row, "ID", Integer.class);
			Integer sort = ViewModels.getValueAt(myZtModel, row, "SORT", Integer.class);
			boolean nullFirst = ViewModels.getValueAt(myZtModel, row, "NULL_FIRST", Boolean.class).booleanValue();
			// Rows that name the same column are merged into one LabelDesc. The first row's base
			// row is kept, and names keeps the order in which columns were first seen.
			if (!nameLabelMap.containsKey(columnName)) {
				int baseRowIndex = myZtModel.getBaseRow(row);
				nameLabelMap.put(columnName, new LabelDesc(func, param, display, id, baseRowIndex, sort, nullFirst));
				names.add(columnName);
			} else {
				LabelDesc labelDesc = nameLabelMap.get(columnName);
				labelDesc.add(func, param, display, id, sort, nullFirst);
			}
		}
		int count = 0;
		int size = names.size();
		LabelDesc[] tempLabelDescs = new LabelDesc[size];
		for (int i = 0; i < size; i++) {
			String name = names.get(i);
			tempLabelDescs[i] = nameLabelMap.get(name);
			// Resolves the source column. If it is missing, the export stops with an
			// IllegalArgumentException.
			tempLabelDescs[i].setColumnIndex(srcModel.findColumn(name));
			if (tempLabelDescs[i].getColumnIndex() == -1) {
				throw createMissingColumnExcption(name);
			}
			// reduceFunc drops repeated codes and returns how many slots this column needs. The
			// total sizes the slot arrays.
			count += reduceFunc(tempLabelDescs[i]);
		}
		labelDescs = new LabelDesc[count];
		labelFunc = new int[count];
		labelParam = new String[count];
		count = 0;
		// Slots are laid out group by group in labelGroupMap order. A LabelDesc used by several
		// groups is nulled after its first placement, so it gets slots only in the lowest group ID
		// that contains it.
		for (int labelId : labelGroupMap) {
			for (int i = 0; i < size; i++) {
				if (tempLabelDescs[i] != null && tempLabelDescs[i].containsId(labelId)) {
					StringTokenizer functionTokenizer = new StringTokenizer(tempLabelDescs[i].getFunc());
					// Parameters are consumed in order, and only for codes 64 and 128. Example:
					// func "2 64" with param "p" gives two slots, and the second has param "p".
					StringTokenizer parameterTokenizer = new StringTokenizer(tempLabelDescs[i].getParam());
					int tokenCount = functionTokenizer.countTokens();
					for (int k = 0; k < tokenCount; k++) {
						labelDescs[count] = tempLabelDescs[i];
						labelFunc[count] = Integer.parseInt(functionTokenizer.nextToken());
						if (labelFunc[count] == 64
						||  labelFunc[count] == 128) {
							labelParam[count] = parameterTokenizer.nextToken();
						}
						count++;
					}
					tempLabelDescs[i] = null;
				}
			}
		}
		labelMapIndex = new int[labelGroupMap.length][];
		labelKeys = new int[labelGroupMap.length][];
		labelSort = new int[labelGroupMap.length][];
		labelSortAsc = new boolean[labelGroupMap.length][];
		List<Integer> map;
		List<Integer> keys;
		List<int[]> sorts;
		// For each label group, walks its rows (the type selector still selects label rows). It
		// records the slot of each row and code, the key columns and the sort columns.
		for (int i = 0; i < labelGroupMap.length; i++) {
			int group = labelGroupMap[i];
			myZtModel.enableSelector(ztModelIdSelector, Integer.valueOf(labelGroupMap[i]));
			myZtModel.evaluate();
			rows = myZtModel.getRowCount();
			map = new ArrayList<>();
			keys = new ArrayList<>();
			sorts = new ArrayList<>();
			for (int row = 0; row < rows; row++) {
				String columnName = ViewModels.getValueAt(myZtModel, row, "COLUMN_NAME", String.class);
				int columnIndex = srcModel.findColumn(columnName);
				String func = ViewModels.getValueAt(myZtModel, row, "AGG_FUNC", String.class);
				Boolean isKey = ViewModels.getValueAt(myZtModel, row, "IS_KEY", Boolean.class);
				Integer sort = ViewModels.getValueAt(myZtModel, row, "SORT", Integer.class);
				// A row without AGG_FUNC maps to the code 0 slot. Key and sort entries are added
				// once per code, so a column with two codes appears twice in keys and sorts.
				if (func == null) {
					int mappedIndex = getMapIndex(group, columnIndex, 0);
					map.add(Integer.valueOf(mappedIndex));
					if (isKey.booleanValue()) {
						keys.add(Integer.valueOf(columnIndex));
					}
					if (sort != null) {
						sorts.add(new int[] { sort.intValue(), columnIndex });
					}
				} else {
					StringTokenizer tokenizer = new StringTokenizer(func);
					while (tokenizer.hasMoreTokens()) {
						int index = Integer.parseInt(tokenizer.nextToken());
						int mappedIndex = getMapIndex(group, columnIndex, index);
						map.add(Integer.valueOf(mappedIndex));
						if (isKey.booleanValue()) {
							keys.add(Integer.valueOf(columnIndex));
						}
						if (sort != null) {
							sorts.add(new int[] { sort.intValue(), columnIndex });
						}
					}
				}
			}
			labelMapIndex[i] = map.stream().mapToInt(Integer::intValue).toArray();
			labelKeys[i] = keys.stream().mapToInt(Integer::intValue).toArray();
			labelSort[i] = getSorted(sorts);
			// ascending was just replaced by getSorted, so it is read here, before the next call.
			labelSortAsc[i] = ascending;
		}
		headerKey = new int[headerGroupMap.length][];
		headerSort = new int[headerGroupMap.length][];
		headerSortAsc = new boolean[headerGroupMap.length][];
		vIndex = new int[headerGroupMap.length][];
		vFunc = new int[headerGroupMap.length][];
		vParam = new String[headerGroupMap.length][];
		vdFunc = new boolean[headerGroupMap.length][];
		renderers = new CellRenderer[headerGroupMap.length][];
		// Header stage. First all header rows of every group are read, to build hIndexAll.
		myZtModel.disableSelector(ztModelIdSelector);
		myZtModel.enableSelector(ztModelTypeSelector, Integer.valueOf(HEADER_COLUMN));
		myZtModel.evaluate();
		rows = myZtModel.getRowCount();
		// With checkHeaderColumn set, a profile without header rows is rejected here, and again
		// per group below.
		if (checkHeaderColumn && rows == 0) {
			throw new UserErrorException("keine \"Header-Columns\" definiert");
		}
		hIndexAll = new int[rows];
		for (int row = 0; row < rows; row++) {
			String columnName = ViewModels.getValueAt(myZtModel, row, "COLUMN_NAME", String.class);
			hIndexAll[row] = ViewModels.findColumn(srcModel, columnName);
		}
		// Each hlIndex row is sized to every header row, so each group's top block has the same
		// number of lines.
		hlIndex = new int[headerGroupMap.length][rows];
		int[][] hIndex = new int[headerGroupMap.length][];
		String columnName;
		for (int headerGroupIndex = 0; headerGroupIndex < headerGroupMap.length; headerGroupIndex++) {
			// Narrows to this group's header rows. The ID selector stays on for the value rows
			// read later in the same pass.
			myZtModel.enableSelector(ztModelIdSelector, Integer.valueOf(headerGroupMap[headerGroupIndex]));
			myZtModel.enableSelector(ztModelTypeSelector, Integer.valueOf(HEADER_COLUMN));
			myZtModel.evaluate();
			rows = myZtModel.getRowCount();
			if (checkHeaderColumn && rows == 0) {
				throw new UserErrorException("keine \"Header-Columns\" definiert");
			}
			keys = new ArrayList<>();
			sorts = new ArrayList<>();
			hIndex[headerGroupIndex] = new int[rows];
			for (int i = 0; i < rows; i++) {
				columnName = ViewModels.getValueAt(myZtModel, i, "COLUMN_NAME", String.class);
				hIndex[headerGroupIndex][i] = srcModel.findColumn(columnName);
				if (hIndex[headerGroupIndex][i] == -1) {
					throw createMissingColumnExcption(columnName);
				}
				Boolean isKey = ViewModels.getValueAt(myZtModel, i, "IS_KEY", Boolean.class);
				if (isKey.booleanValue()) {
					keys.add(Integer.valueOf(hIndex[headerGroupIndex][i]));
				}
				Integer sort = ViewModels.getValueAt(myZtModel, i, "SORT", Integer.class);
				if (sort != null) {
					sorts.add(new int[] { sort.intValue(), hIndex[headerGroupIndex][i] });
				}
			}
			// get for each hIndexAll the index if present in hIndex[]
			setHlIndex(hlIndex, headerGroupIndex, hIndex[headerGroupIndex], hIndexAll);
			// When no header column is flagged IS_KEY, all header columns of the group form the
			// key.
			size = keys.size();
			headerKey[headerGroupIndex] = size > 0 ? keys.stream().mapToInt(Integer::intValue).toArray()
					: hIndex[headerGroupIndex].clone();

			headerSort[headerGroupIndex] = getSorted(sorts);
			headerSortAsc[headerGroupIndex] = ascending;

			// Same group ID, now reading the value rows.
			myZtModel.enableSelector(ztModelTypeSelector, Integer.valueOf(VALUE_COLUMN));
			myZtModel.evaluate();
			rows = myZtModel.getRowCount();

			vIndex[headerGroupIndex] = new int[rows];
			String[] vFuncStr = new String[rows];
			String[] vParamStr = new String[rows];
			vdFunc[headerGroupIndex] = new boolean[rows];
			renderers[headerGroupIndex] = new CellRenderer[rows];
			for (int i = 0; i < rows; i++) {
				columnName = ViewModels.getValueAt(myZtModel, i, "COLUMN_NAME", String.class);
				vIndex[headerGroupIndex][i] = srcModel.findColumn(columnName);
				if (vIndex[headerGroupIndex][i] == -1) {
					throw createMissingColumnExcption(columnName);
				}
				String func = ViewModels.getValueAt(myZtModel, i, "AGG_FUNC", String.class);
				// A missing AGG_FUNC defaults to code 2, and a missing AGG_PARAM to an empty
				// string.
				vFuncStr[i] = func != null ? func : "2";
				String param = ViewModels.getValueAt(myZtModel, i, "AGG_PARAM", String.class);
				vParamStr[i] = param != null ? param : "";
				Boolean display = ViewModels.getValueAt(myZtModel, i, "AGG_DISPLAY", Boolean.class);
				vdFunc[headerGroupIndex][i] = display.booleanValue();
				// getRenderer reads row i under the current value filter, so it must run before
				// the selector changes.
				renderers[headerGroupIndex][i] = getRenderer(i);
			}
			
			// AGG_FUNC ="1 2" -> aufsplitten (in zwei Columns)
			count = 0;
			// count becomes the number of output value columns, one per code across all rows.
			for (int i = 0; i < rows; i++) {
				StringTokenizer tokenizer = new StringTokenizer(vFuncStr[i]);
				count += tokenizer.countTokens();
			}
			// The arrays are rebuilt only when some row has more than one code. Otherwise vFunc
			// and vParam are filled one to one below.
			if (count > rows) {
				int[] oldIndex = vIndex[headerGroupIndex];
				vIndex[headerGroupIndex] = new int[count];
				vFunc[headerGroupIndex] = new int[count];
				vParam[headerGroupIndex] = new String[count];
				vdFunc[headerGroupIndex] = new boolean[count];
				renderers[headerGroupIndex] = new CellRenderer[count];
				count = 0;
				for (int i = 0; i < rows; i++) {
					CellRenderer cellRenderer = getRenderer(i);
					StringTokenizer tokenizer = new StringTokenizer(vFuncStr[i]);
					int tokenCount = tokenizer.countTokens();
					// A single-code row keeps its own AGG_DISPLAY and its whole parameter string.
					if (tokenCount == 1) {
						vIndex[headerGroupIndex][count] = oldIndex[i];
						vFunc[headerGroupIndex][count] = Integer.parseInt(vFuncStr[i]);
						vParam[headerGroupIndex][count] = vParamStr[i];
						Boolean display = ViewModels.getValueAt(myZtModel, i, "AGG_DISPLAY", Boolean.class);
						vdFunc[headerGroupIndex][count] = display.booleanValue();
						renderers[headerGroupIndex][count] = cellRenderer;
						count++;
					} else {
						// A multi-code row yields one column per code, and each always shows its
						// function name. Codes 64 and 128 each take the next parameter token, and
						// other codes get "". Example: "1 64" with param "p" yields columns (1,
						// "") and (64, "p").
						StringTokenizer paramTokenizer = new StringTokenizer(vParamStr[i]);
						for (int k = 0; k < tokenCount; k++) {
							vIndex[headerGroupIndex][count] = oldIndex[i];
							vFunc[headerGroupIndex][count] = Integer.parseInt(tokenizer.nextToken());
							vdFunc[headerGroupIndex][count] = true;
							renderers[headerGroupIndex][count] = cellRenderer;
							switch (vFunc[headerGroupIndex][count]) {
							case 64:
							case 128:
								vParam[headerGroupIndex][count] = paramTokenizer.nextToken();
								break;
							default:
								vParam[headerGroupIndex][count] = "";
								break;
							}
							count++;
						}
					}
				}
			} else {
				vFunc[headerGroupIndex] = new int[rows];
				vParam[headerGroupIndex] = new String[rows];
				for (int i = 0; i < rows; i++) {
					vFunc[headerGroupIndex][i] = Integer.parseInt(vFuncStr[i]);
					vParam[headerGroupIndex][i] = vParamStr[i];
				}
			}
		}
		// All selectors are turned off and the model re-evaluated, so later reads of myZtModel see
		// every row.
		myZtModel.disableAllSelectors();
		selectProfile();
	}

	/**
	 * Linear search for the first slot with this column, code and group ID. Returns -1 when there
	 * is none.
	 */
	private int getMapIndex(int id, int columnIndex, int func) {
		for (int i = 0; i < labelFunc.length; i++) {
			if (labelDescs[i].getColumnIndex() == columnIndex && labelFunc[i] == func && labelDescs[i].containsId(id)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the number of slots a LabelDesc needs and rewrites its func without repeated codes.
	 * Exactly "0" returns 1 and stays unchanged. Example: "2 2 8" becomes "2 8" and returns 2.
	 * Codes that setFunc ignores are never marked present, so their repeats are kept.
	 */
	private int reduceFunc(LabelDesc labelDesc) {
		String func = labelDesc.getFunc();
		if ("0".equals(func)) {
			return 1;
		}
		resetFunc();
		StringTokenizer tokenizer = new StringTokenizer(func);
		List<String> functions = new ArrayList<>();
		int tokenCount = tokenizer.countTokens();
		for (int i = 0; i < tokenCount; i++) {
			String functionString = tokenizer.nextToken();
			int f = Integer.parseInt(functionString);
			if (!hasFunc(f)) {
				functions.add(functionString);
				setFunc(f);
			}
		}
		labelDesc.setFunc(String.join(" ", functions));
		return functions.size();
	}

	private void resetFunc() {
		Arrays.fill(present, false);
	}

	/**
	 * Marks a code in present. Codes other than 0, 1, 2, 4, 8, 16 and 32 are ignored.
	 */
	private void setFunc(int index) {
		switch (index) {
		case 0:
			present[0] = true;
			break;
		case 1:
			present[N_FUNCTION_PRESENT_INDEX] = true;
			break;
		case 2:
			present[SUM_FUNCTION_PRESENT_INDEX] = true;
			break;
		case 4:
			present[MITTELWERT_FUNCTION_PRESENT_INDEX] = true;
			break;
		case 8:
			present[MIN_FUNCTION_PRESENT_INDEX] = true;
			break;
		case 16:
			present[MAX_FUNCTION_PRESENT_INDEX] = true;
			break;
		case 32:
			present[N_DIFF_FUNCTION_PRESENT_INDEX] = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false for every code that setFunc ignores.
	 */
	private boolean hasFunc(int index) {
		switch (index) {
		case 0:
			return present[0];
		case 1:
			return present[N_FUNCTION_PRESENT_INDEX];
		case 2:
			return present[SUM_FUNCTION_PRESENT_INDEX];
		case 4:
			return present[MITTELWERT_FUNCTION_PRESENT_INDEX];
		case 8:
			return present[MIN_FUNCTION_PRESENT_INDEX];
		case 16:
			return present[MAX_FUNCTION_PRESENT_INDEX];
		case 32:
			return present[N_DIFF_FUNCTION_PRESENT_INDEX];
		default:
			return false;
		}
	}

	/**
	 * For each hIndexAll entry, copies the entry when hIndex contains the same column, else stores
	 * -1. Entries are handled one by one, so duplicates in hIndexAll each get their own result.
	 */
	private static void setHlIndex(int[][] hlIndex, int headerGroupIndex, int[] hIndex, int[] hIndexAll) {
		for (int k = 0; k < hIndexAll.length; k++) {
			hlIndex[headerGroupIndex][k] = -1;
			for (int element : hIndex) {
				if (element == hIndexAll[k]) {
					hlIndex[headerGroupIndex][k] = hIndexAll[k];
					break;
				}
			}
		}
	}

	/**
	 * Builds the renderer for configuration row row under the current filter. No RENDERER gives
	 * null. A spec starting with "0" is passed whole as a format to FormattingDoubleRenderer.
	 * Otherwise the part before the first space is a class name and the trimmed rest is its
	 * params.
	 */
	private CellRenderer getRenderer(int row) {

		String rendererParams = ViewModels.getValueAt(myZtModel, row, "RENDERER", String.class);
		if (rendererParams == null) {
			return null;
		}

		if (rendererParams.startsWith("0")) {
			return new FormattingDoubleRenderer(rendererParams);
		}
		
		String type = rendererParams;
		String params = null;
		int pos = rendererParams.indexOf(' ');
		if (pos != -1) {
			type = rendererParams.substring(0, pos).trim();
			params = rendererParams.substring(pos + 1).trim();
		}
		
		CellRenderer res = null;
		try {
			res = ViewContexts.newInstanceOf(context, type, CellRenderer.class);
			res.setViewContext(context);
			if (params != null) {
				res.setParams(params);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
			LOGGER.debug("", exc);
			Global.err(getViewContext(), "can't create class " + rendererParams);
		}

		return res;
	}

	/**
	 * Orders (SORT, column) pairs by the absolute SORT value with a bubble sort, returns the
	 * columns and sets the ascending field from the sign, where zero counts as ascending. Example:
	 * [(-2, 7), (1, 3)] yields columns [3, 7] and ascending [true, false].
	 */
	private int[] getSorted(List<int[]> sorts) {

		int size = sorts.size();
		int[][] tempSort = sorts.stream().toArray(int[][]::new);
		boolean moreToSwap = true;
		while (moreToSwap) {
			moreToSwap = false;
			for (int i = 0; i < tempSort.length - 1; i++) {
				int leftHand = tempSort[i][0] > 0 ? tempSort[i][0] : -tempSort[i][0];
				int rightHand = tempSort[i + 1][0] > 0 ? tempSort[i + 1][0] : -tempSort[i + 1][0];
				if (leftHand > rightHand) {
					int[] save = tempSort[i + 1];
					tempSort[i + 1] = tempSort[i];
					tempSort[i] = save;
					moreToSwap = true;
				}
			}
		}
		int[] res = new int[size];
		ascending = new boolean[size];
		for (int i = 0; i < size; i++) {
			res[i] = tempSort[i][1];
			ascending[i] = tempSort[i][0] >= 0;
		}
		return res;
	}

	/**
	 * For each header group, maps each distinct key from getMKey to the first source row that has
	 * it, then turns the map into a sorted group model. One row can give several keys through
	 * multiple-choice columns.
	 */
	private void setupHeaders() {
		headers = new ViewModel[headerGroupMap.length];
		for (int i = 0; i < headerGroupMap.length; i++) {
			Map<String, Integer> headerTable = new HashMap<>();
			int rows = srcModel.getRowCount();
			for (int row = 0; row < rows; row++) {
				for (String key : getMKey(srcModel, row, headerKey[i])) {
					headerTable.putIfAbsent(key, row);
				}
			}

			ViewModel headerModel = makeGroupModel(headerTable, headerKey[i], headerSort[i], headerSortAsc[i]);
			headers[i] = headerModel;
		}
	}

	/**
	 * Same as setupHeaders, for label groups and their keys.
	 */
	private void setupLabels() {
		labels = new ViewModel[labelGroupMap.length];
		for (int i = 0; i < labelGroupMap.length; i++) {
			Map<String, Integer> labelTable = new HashMap<>();
			int rows = srcModel.getRowCount();
			for (int row = 0; row < rows; row++) {
				for (String key : getMKey(srcModel, row, labelKeys[i])) {
					labelTable.putIfAbsent(key, row);
				}
			}
			ViewModel labelModel = makeGroupModel(labelTable, labelKeys[i], labelSort[i], labelSortAsc[i]);
			labels[i] = labelModel;
		}
	}

	/**
	 * Each group model row holds the key and sort columns of its representative source row, then
	 * $key and $row. Rows start in map order, and the sort below then sets the final order.
	 */
	private ViewModel makeGroupModel(Map<String, Integer> table, int[] keyIndex, int[] sort, boolean [] asc) {

		Set<Map.Entry<String, Integer>> entries = table.entrySet();
		int rows = entries.size();
		// makeGroupIndex also rewrites sort in place to positions inside the group model, and the
		// sort loop below depends on that.
		int[] groupIndices = makeGroupIndex(keyIndex, sort);
		int columns = groupIndices.length + 2;
		Object[][] value = new Object[rows][columns];

		int current = 0;
		for (Map.Entry<String, Integer> entry : entries) {
			Integer srcRow = entry.getValue();
			int row = srcRow.intValue();
			for (int k = 0; k < groupIndices.length; k++) {
				value[current][k] = srcModel.getValueAt(row, groupIndices[k]);
			}
			value[current][groupIndices.length] = entry.getKey();
			value[current][groupIndices.length + 1] = srcRow;
			current++;
		}

		AbstractColumnDesc[] columnDescriptions = new AbstractColumnDesc[columns];
		for (int k = 0; k < groupIndices.length; k++) {
			columnDescriptions[k] = srcModel.getColumnDesc(groupIndices[k]);
		}
		columnDescriptions[groupIndices.length] = new ColumnDescString(VIRTUAL_KEY_COLUMN_NAME);
		columnDescriptions[groupIndices.length + 1] = new ColumnDescInteger(VIRTUAL_ROW_COLUMN_NAME);

		ViewModel groupModel = new SimpleViewModel(context);
		groupModel.setColumnDesc(columnDescriptions);
		groupModel.getRawModel().setData(rows, value);

		// Sorts from the last sort column to the first, so the first one is applied last.
		for (int s = sort.length - 1; s >= 0; s--) {
			groupModel.sort(sort[s], asc[s]);
		}

		return groupModel;
	}

	/**
	 * Returns keyIndex extended by every sort column it lacks, and replaces each sort entry by
	 * that column's position in the result. Example: keyIndex {4, 9} and sort {9, 2} give {4, 9,
	 * 2}, and sort becomes {1, 2}. Because sort is changed in place, it must not pass through here
	 * a second time.
	 */
	private static int[] makeGroupIndex(int[] keyIndex, int[] sort) {

		int add = (int) IntStream.of(sort).filter(element -> IntStream.of(keyIndex).noneMatch(index -> element == index)).count();

		// extend keyIndex with additional columns from sort (if not contained yet)
		int[] result = Arrays.copyOf(keyIndex, keyIndex.length + add);

		// normalize the sort index values:
		// it should be valid if applied on a copy of the new index array.
		
		int ext = keyIndex.length;
		for (int i = 0; i < sort.length; i++) {
			boolean found = false;
			for (int k = 0; k < keyIndex.length; k++) {
				if (sort[i] == keyIndex[k]) {
					sort[i] = k;
					found = true;
					break;
				}
			}
			if (!found) {
				result[ext] = sort[i];
				sort[i] = ext++;
			}
		}
		return result;
	}

	private void exportTop() {
		exportTopLabels();
		exportTopData();
	}

	/**
	 * Header column names go in the last label column. In Excel each name takes one row. In frame
	 * mode they are <br>-joined lines of that column's header, ending in an extra blank line.
	 */
	private void exportTopLabels() {
		int col = labelDescs.length - 1;
		if (xcnfMode) {
			AbstractColumnDesc dstCd = dstModel.getColumnDesc(col);
			dstCd.columnLabel = IntStream.of(hIndexAll)
					.mapToObj(srcModel::getColumnDesc)
					.map(columnDesc -> getColumnLabel(columnDesc.getColumnName(), -1, -1))
					.collect(Collectors.joining(LINE_BREAK, "", LINE_BREAK + " "));
		} else {
			for (int k = 0; k < hIndexAll.length; k++) {
				writeLabel(-1, hIndexAll[k], -1, k, col, null);
			}
		}
	}

	/**
	 * Label text comes from the configuration row: COLUMN_LABEL, then C_COLUMN_LABEL, then the
	 * column name. Returns null when no configuration row is found, which makes writeLabel skip
	 * the cell.
	 */
	private String getColumnLabel(String columnName, int baseRow, int section) {
		// A baseRow of -1 means the row is looked up by name, in the given section or across all
		// groups.
		int ztBaseRowIndex = baseRow == -1 ? getZtBaseRowIndex(columnName, section) : baseRow;
		if (ztBaseRowIndex == -1) {
			return null;
		}
		ViewModel ztBaseModel = myZtModel.getBaseModel();
		return ViewModels.getOptionalValueAt(ztBaseModel, ztBaseRowIndex, "COLUMN_LABEL", String.class).orElseGet(()-> 
				ViewModels.getOptionalValueAt(ztBaseModel, ztBaseRowIndex, "C_COLUMN_LABEL", String.class).orElse(columnName));
	}

	/**
	 * Reads an integer format setting from the configuration row. defaultType is used when there
	 * is no row or no value.
	 */
	private int getExcelConfigType(String columnName, int baseRow, int section, String configColumnName, int defaultType) {
		int ztBaseRowIndex = baseRow == -1 ? getZtBaseRowIndex(columnName, section) : baseRow;
		if (ztBaseRowIndex == -1) {
			return defaultType;
		}
		return ViewModels.getOptionalValueAt(myZtModel.getBaseModel(), ztBaseRowIndex, configColumnName, Integer.class).orElse(Integer.valueOf(defaultType)).intValue();
	}

	private int getExcelType(String columnName, int baseRow, int section) {
		return getExcelConfigType(columnName, baseRow, section, "EXCEL_TYPE", 4);
	}

	private int getValueAlignment(String columnName, int baseRow, int section) {
		return getExcelConfigType(columnName, baseRow, section, "ALIGNMENT", 3);
	}

	private int getLabelAlignment(String columnName, int baseRow, int section) {
		return getExcelConfigType(columnName, baseRow, section, "LABEL_ALIGNMENT", 3);
	}

	private int getValueType(String columnName, int baseRow, int section) {
		return getExcelConfigType(columnName, baseRow, section, "VALUE_TYPE", 2);
	}

	/**
	 * With section -1 the groups are searched in order and the first match wins.
	 */
	private int getZtBaseRowIndex(String columnName, int section) {
		Integer baseRowIndex = null;
		if (section == -1) {
			for (int headerGroup = 0; headerGroup < headerGroupMap.length; headerGroup++) {
				baseRowIndex = ztGroupedMap[headerGroup].get(columnName);
				if (baseRowIndex != null) {
					break;
				}
			}
		} else {
			baseRowIndex = ztGroupedMap[section].get(columnName);
		}

		return baseRowIndex != null ? baseRowIndex.intValue() : -1;
	}

	/**
	 * Returns the key and the representative source row of header row hid, read from the virtual
	 * columns that makeGroupModel added.
	 */
	private String getHeaderKey(int modelIndex, int hid) {
		ViewModel header = headers[modelIndex];
		return ViewModels.getValueAt(header, hid, VIRTUAL_KEY_COLUMN_NAME, String.class);
	}

	private int getHeaderSrcRow(int modelIndex, int hid) {
		ViewModel header = headers[modelIndex];
		return ViewModels.getValueAt(header, hid, VIRTUAL_ROW_COLUMN_NAME, Integer.class).intValue();
	}

	private String getLabelKey(int labelIndex, int hid) {
		ViewModel label = labels[labelIndex];
		return ViewModels.getValueAt(label, hid, VIRTUAL_KEY_COLUMN_NAME, String.class);
	}

	private int getLabelSrcRow(int labelIndex, int lid) {
		ViewModel label = labels[labelIndex];
		return ViewModels.getValueAt(label, lid, VIRTUAL_ROW_COLUMN_NAME, Integer.class).intValue();
	}

	/**
	 * Writes each header group's distinct key values across the top. In Excel mode, header row i
	 * of group m takes vIndex[m].length columns (one when there are none), and row k holds header
	 * column k. In frame mode the values fill the labels of the group's first value block.
	 */
	private void exportTopData() {
		int columnBase = labelDescs.length;

		for (int m = 0; m < headerGroupMap.length; m++) {
			// In frame mode each group starts with its leading virtual column, which is skipped
			// here.
			if (xcnfMode) {
				columnBase++;
			}
			int size = headers[m].getRowCount();
			for (int i = 0; i < size; i++) {
				int row = getHeaderSrcRow(m, i);
				String key = getHeaderKey(m, i);
				for (int k = 0; k < hlIndex[m].length; k++) {
					AbstractColumnDesc columnDescSrcModel = srcModel.getColumnDesc(hlIndex[m][k]);
					if (xcnfMode) {
						AbstractColumnDesc columnDesc = dstModel.getColumnDesc(columnBase);
						// A header column that this group doesn't use still adds a blank line,
						// keeping lines aligned across groups.
						if (hlIndex[m][k] == -1) {
							columnDesc.columnLabel = columnDesc.columnLabel + " " + LINE_BREAK;
						} else {
							String value = getXcnfData(row, hlIndex[m][k]);
							// A multiple-choice value with several bits gives null. The text then
							// comes from segment k of the header key instead.
							if (value == null && (columnDescSrcModel instanceof ColumnDescMultipleChoice || columnDescSrcModel instanceof ColumnDescMultipleChoiceLong)) {
								value = getMcData(row, hlIndex[m][k], key, k);
							}
							columnDesc.columnLabel = columnDesc.columnLabel + StringEscapeUtils.escapeHtml4(value) + LINE_BREAK;
						}
					} else if (hlIndex[m][k] != -1) {
						Object value = srcModel.getValueAt(row, hlIndex[m][k]);
						// The value is replaced by getMcData's rendering of key segment k when it
						// is null, or when, for a multiple-choice column, its text differs from
						// the header key.
						if (value == null || !Objects.equals(value.toString(), key)
						&& (columnDescSrcModel instanceof ColumnDescMultipleChoice || columnDescSrcModel instanceof ColumnDescMultipleChoiceLong)) {
							value = getMcData(row, hlIndex[m][k], key, k);
						}
						writeData(m, row, hlIndex[m][k], -1, k, columnBase, 1, null, null, true, value);
					}
				}
				// Advances by the group's value column count in Excel mode, and by one column per
				// header row in frame mode.
				if (!xcnfMode && vIndex[m].length > 0) {
					columnBase += vIndex[m].length;
				} else {
					columnBase++;
				}
			}
			if (xcnfMode) {
				// Skips the remaining value blocks of this group, each header rows plus one
				// columns wide; exportBottomHeaders labels them. Example: 3 header rows and 2
				// values skip 4 more columns.
				columnBase += (size + 1) * (vIndex[m].length - 1);
			}
		}
	}

	/**
	 * Order matters in Excel mode. dataMap is created in exportLabelValues, so labels written
	 * before it are plain values, and the cells written after it accumulate.
	 */
	private void exportBottom() {
		exportBottomHeaders();
		exportBottomLabels();
		exportLabelValues();
		exportBottomValues();
	}

	/**
	 * Writes the line under the header values. It holds the label column names, then, for each
	 * header row, the names of the value columns, with the function name when the display flag is
	 * set. In Excel this is row hIndexAll.length + 1, which leaves one empty row after the header
	 * values.
	 */
	private void exportBottomHeaders() {
		int rowBase = hIndexAll.length + 1;
		for (int k = 0; k < labelDescs.length; k++) {
			int columnIndex = labelDescs[k].getColumnIndex();
			if (xcnfMode) {
				 StringBuilder columnLabelBuilder = new StringBuilder();
				 AbstractColumnDesc dstColumnDesc = dstModel.getColumnDesc(k);
				 // An empty label means nothing was added above, so blank lines pad it to the
				 // height of the other headers.
				 if (dstColumnDesc.columnLabel.isEmpty()) {
					 columnLabelBuilder.append((" " + LINE_BREAK).repeat(hIndexAll.length + 1));
				 } else {
					 columnLabelBuilder.append(dstColumnDesc.columnLabel).append(LINE_BREAK);
				 }
				 AbstractColumnDesc srcColumnDesc = srcModel.getColumnDesc(columnIndex);
				 String label = getColumnLabel(srcColumnDesc.getColumnName(), labelDescs[k].getBaseRowIndex(), -1);
				 if (label != null) {
					 columnLabelBuilder.append(HtmlEscapers.htmlEscaper().escape(label)); 
				 }
				 if (labelDescs[k].isDisplay()) {
					 columnLabelBuilder.append(" (").append(getFunctionName(labelFunc[k])).append(')');
				 }
				 dstColumnDesc.columnLabel = columnLabelBuilder.toString();
			} else {
				String func = null;
				if (labelDescs[k].isDisplay()) {
					func = getFunctionName(labelFunc[k]);
				}
				writeLabel(-1, columnIndex, labelDescs[k].getBaseRowIndex(), rowBase, k, func);
			}
		}
		int columnBase = labelDescs.length;
		for (int hgMapIndex = 0; hgMapIndex < headerGroupMap.length; hgMapIndex++) {
			if (xcnfMode) {
				columnBase++;
			}
			rowBase = hIndexAll.length + 1;
			int colSize = headers[hgMapIndex].getRowCount();
			for (int col = 0; col < colSize; col++) {
				for (int k = 0; k < vIndex[hgMapIndex].length; k++) {
					if (xcnfMode) {
						AbstractColumnDesc srcColumnDesc = srcModel.getColumnDesc(vIndex[hgMapIndex][k]);
						String label = HtmlEscapers.htmlEscaper().escape(Strings.nullToEmpty(getColumnLabel(srcColumnDesc.getColumnName(), -1, hgMapIndex))); 
						// In frame mode, value k of header row col sits k blocks of colSize + 1
						// columns further right. Example: columnBase 3, colSize 3 and k 1 give
						// column 7.
						AbstractColumnDesc dstColumnDesc = dstModel.getColumnDesc(columnBase + k * (colSize + 1));
						if (dstColumnDesc.columnLabel.isEmpty()) {
							dstColumnDesc.columnLabel = dstColumnDesc.columnLabel + (" " + LINE_BREAK).repeat(hIndexAll.length);
						} else {
							dstColumnDesc.columnLabel = dstColumnDesc.columnLabel + LINE_BREAK;
						}
						if (vdFunc[hgMapIndex][k]) {
							dstColumnDesc.columnLabel = dstColumnDesc.columnLabel + label + " (" + getFunctionName(vFunc[hgMapIndex][k]) + ")";
						} else
							dstColumnDesc.columnLabel = dstColumnDesc.columnLabel + LINE_BREAK + label;
					} else {
						writeLabel(hgMapIndex, vIndex[hgMapIndex][k], -1, rowBase, columnBase + k, vdFunc[hgMapIndex][k] ? getFunctionName(vFunc[hgMapIndex][k]) : null);
					}
				}
				if (!xcnfMode && vIndex[hgMapIndex].length > 0) {
					columnBase += vIndex[hgMapIndex].length;
				} else {
					columnBase++;
				}
			}
			if (xcnfMode) {
				columnBase += (colSize + 1) * (vIndex[hgMapIndex].length - 1);
			}
		}
	}

	/**
	 * Writes the key values of plain label columns (code 0). Each label group is a block of rows
	 * in labelGroupMap order, and row i of a block is the label model's row i. Frame mode starts
	 * at row 0, Excel at row hIndexAll.length + 2.
	 */
	private void exportBottomLabels() {
		int rowBase = xcnfMode ? 0 : hIndexAll.length + 2;
		for (int labelGroupIndex = 0; labelGroupIndex < labelGroupMap.length; labelGroupIndex++) {
			int size = labels[labelGroupIndex].getRowCount();
			for (int i = 0; i < size; i++) {
				int row = getLabelSrcRow(labelGroupIndex, i);
				String key = getLabelKey(labelGroupIndex, i);
				for (int k = 0; k < labelMapIndex[labelGroupIndex].length; k++) {
					int ldIndex = labelMapIndex[labelGroupIndex][k];
					if (labelFunc[ldIndex] == 0) {
						int columnIndex = labelDescs[ldIndex].getColumnIndex();
						// pos is the column's place in the label key, used to pick the matching
						// segment of a multiple-choice key.
						int pos = getKeyPos(labelGroupIndex, columnIndex);
						Object value;
						if (xcnfMode) {
							// dstModel starts with no rows, so rows are inserted until the target
							// row exists.
							while (rowBase + i >= dstModel.getRowCount()) {
								dstModel.insertRow();
							}
							value = getXcnfLabelData(row, columnIndex, key, pos);
							dstModel.setValueAt(value, rowBase + i, ldIndex);
						} else {
							int ztVi = labelDescs[ldIndex].getBaseRowIndex();
							value = getXcnfLabelData(row, columnIndex, key, pos);
							writeData(0, row, columnIndex, ztVi, rowBase + i, ldIndex, 1, null, null, true, value);
						}
					}
				}
			}
			rowBase += size;
		}
	}

	/**
	 * Returns the position of col in the group's label key, or -1.
	 */
	private int getKeyPos(int labelGroupIndex, int col) {
		return IntStream.range(0, labelKeys[labelGroupIndex].length)
				.filter(index -> labelKeys[labelGroupIndex][index] == col)
				.findFirst()
				.orElse(-1);
	}

	/**
	 * A multiple-choice cell with several bits shows only the bit its key names, via
	 * getMcLabelData. A single bit, or any other column type, gives the raw value.
	 */
	private Object getXcnfLabelData(int srcRow, int srcColumn, String key, int pos) {
		AbstractColumnDesc columnDesc = srcModel.getColumnDesc(srcColumn);
		final Object value;
		if (columnDesc instanceof ColumnDescMultipleChoice || columnDesc instanceof ColumnDescMultipleChoiceLong) {
			Number val = (Number) srcModel.getValueAt(srcRow, srcColumn);
			if (!isSingleBitValue(val)) {
				value = getMcLabelData(srcRow, srcColumn, key, pos);
			} else {
				value = srcModel.getValueAt(srcRow, srcColumn);
			}
		} else {
			value = srcModel.getValueAt(srcRow, srcColumn);
		}
		return value;
	}

	/**
	 * Fills aggregated label columns (any code but 0). Every source row is added to the label row
	 * of each of its keys. Frame mode keeps a CrossValue in the cell and adds to it. Excel mode
	 * goes through writeData and dataMap.
	 */
	private void exportLabelValues() {
		if (! xcnfMode) {
			dataMap = new HashMap<>();
		}
		int rowBase = 0;
		Map<String, Integer> labelTable = new HashMap<>();
		for (int n = 0; n < labelGroupMap.length; n++) {
			labelTable.clear();
			int lSize = labels[n].getRowCount();
			for (int i = 0; i < lSize; i++) {
				String key = getLabelKey(n, i);
				labelTable.put(key, i);
			}
			int rows = srcModel.getRowCount();
			for (int i = 0; i < rows; i++) {
				for (String lKey : getMKey(srcModel, i, labelKeys[n])) {
					// The key is always in labelTable, because the label models were built from
					// the same getMKey keys.
					int dstRow = rowBase + labelTable.get(lKey).intValue();
					dstRow = xcnfMode ? dstRow : hIndexAll.length + 2 + dstRow;
					for (int k = 0; k < labelMapIndex[n].length; k++) {
						int ldIndex = labelMapIndex[n][k];
						if (labelFunc[ldIndex] != 0) {
							int columnIndex = labelDescs[ldIndex].getColumnIndex();
							if (xcnfMode) {
								if (dstModel.getValueAt(dstRow, ldIndex) instanceof CrossValue crossValue) {
									crossValue.addValue(srcModel, i, columnIndex);
								} else {
									Object value = new CrossValue(srcModel, i, columnIndex, labelFunc[ldIndex], labelParam[ldIndex], null);
									dstModel.setValueAt(value, dstRow, ldIndex);
								}
							} else {
								int ztVi = labelDescs[ldIndex].getBaseRowIndex();
								writeData(-1, i, columnIndex, ztVi, dstRow, ldIndex, labelFunc[ldIndex], labelParam[ldIndex], null, false, null);
							}
						}
					}
				}
			}
			rowBase += lSize;
		}
	}

	/**
	 * Fills the value cells. For each source row, each header key and each label key it yields,
	 * the row is added to the cell where that label row and header column meet. Header keys map to
	 * header model positions, which after sorting are the column order.
	 */
	private void exportBottomValues() {
		Map<String, Integer>[] headTable = new Map[headerGroupMap.length];
		for (int m = 0; m < headerGroupMap.length; m++) {
			headTable[m] = new HashMap<>();
			int cSize = headers[m].getRowCount();
			for (int i = 0; i < cSize; i++) {
				String key = getHeaderKey(m, i);
				headTable[m].put(key, i);
			}
		}
		int rowBase = 0;
		Map<String, Integer> labelTable = new HashMap<>();
		for (int n = 0; n < labelGroupMap.length; n++) {
			labelTable.clear();
			int lSize = labels[n].getRowCount();
			for (int i = 0; i < lSize; i++) {
				String key = getLabelKey(n, i);
				labelTable.put(key, i);
			}
			for (int headerGroupIndex = 0; headerGroupIndex < headerGroupMap.length; headerGroupIndex++) {
				int hSize = headers[headerGroupIndex].getRowCount();
				int baseColumn = labelDescs.length;
				// Offset of this group's block. In frame mode getBaseAdd includes the leading
				// virtual column before the first value block.
				baseColumn += xcnfMode ? getBaseAdd(headerGroupIndex) : getBaseAddExcel(headerGroupIndex);
				// At least one column per header row, even when the group has no value columns.
				int vil = vIndex[headerGroupIndex].length > 0 ? vIndex[headerGroupIndex].length : 1;
				// Groups with no key columns produce no cells.
				if (headerKey[headerGroupIndex].length == 0) {
					continue;
				}
				if (labelKeys[n].length == 0) {
					continue;
				}
				int rows = srcModel.getRowCount();
				for (int i = 0; i < rows; i++) {
					for (String cKey : getMKey(srcModel, i, headerKey[headerGroupIndex])) {
						// Rows whose key is an empty string, such as a null value in a one-column
						// key, are left out.
						if (cKey.isEmpty())
							continue;
						for (String lKey : getMKey(srcModel, i, labelKeys[n])) {
							if (lKey.isEmpty())
								continue;
							int dstColumn = headTable[headerGroupIndex].get(cKey).intValue();
							int dstRow = rowBase + labelTable.get(lKey).intValue();
							dstRow = xcnfMode ? dstRow : hIndexAll.length + 2 + dstRow;
							// In Excel each header row spans vil columns, and value k sits at
							// offset k. In frame mode there is one column per header row, and
							// value k sits k blocks further. Example (Excel): baseColumn 2, vil 2
							// and header row 3 give column 8, and value 1 goes to column 9.
							dstColumn = baseColumn + (xcnfMode ? 1 : vil) * dstColumn;
							if (vIndex[headerGroupIndex].length > 0) {
								for (int k = 0; k < vIndex[headerGroupIndex].length; k++) {
									if (xcnfMode) {
										while (dstRow >= dstModel.getRowCount()) {
											dstModel.insertRow();
										}
										int column = dstColumn + k * (hSize + 1);
										if (dstModel.getValueAt(dstRow, column) instanceof CrossValue crossValue) {
											crossValue.addValue(srcModel, i, vIndex[headerGroupIndex][k]);
										} else {
											Object value = new CrossValue(srcModel, i, vIndex[headerGroupIndex][k], vFunc[headerGroupIndex][k], vParam[headerGroupIndex][k], renderers[headerGroupIndex][k]);
											dstModel.setValueAt(value, dstRow, column);
										}
									} else {
										writeData(headerGroupIndex, i, vIndex[headerGroupIndex][k], -1, dstRow, dstColumn + k, vFunc[headerGroupIndex][k], vParam[headerGroupIndex][k], renderers[headerGroupIndex][k], false, null);
									}
								}
							} else if (xcnfMode) {
								while (dstRow >= dstModel.getRowCount()) {
									dstModel.insertRow();
								}
								dstModel.setValueAt("x", dstRow, dstColumn);
							} else {
								writeX(dstRow, dstColumn);
							}
						}
					}
				}
			}
			rowBase += labels[n].getRowCount();
		}
	}

	/**
	 * Repeatedly sorts by the label column with the highest remaining sort index, then clears that
	 * index, so the column with the lowest index is sorted last. nullFirst is switched on only
	 * around that column's own sort.
	 */
	private void sortDstModel() {
		int column = -1;
		boolean asc = true;
		boolean nullFirst = false;
		int maxSortIndex;
		do {
			maxSortIndex = -1;
			for (int k = 0; k < labelDescs.length; k++) {
				int sortIndex = labelDescs[k].getSortIndex();
				if (sortIndex > maxSortIndex) {
					maxSortIndex = sortIndex;
					column = k;
					asc = labelDescs[k].isAsc();
					nullFirst = labelDescs[k].isNullFirst();
				}
			}
			if (maxSortIndex != -1) {
				if (nullFirst) {
					dstModel.setNullFirst(true);
				}
				dstModel.sort(column, asc);
				if (nullFirst) {
					dstModel.setNullFirst(false);
				}
				labelDescs[column].setSortIndex(null, false);
			}
		} while (maxSortIndex != -1);
	}

	/**
	 * Counts the columns before group headerGroupIndex in frame mode: 1 for its leading virtual
	 * column, plus (header rows + 1) × value columns for every earlier group. Example: one earlier
	 * group with 3 header rows and 2 values gives 1 + 8 = 9.
	 */
	private int getBaseAdd(int headerGroupIndex) {
		return 1 + IntStream.range(0, headerGroupIndex).map(index -> (headers[index].getRowCount() + 1) * vIndex[index].length).sum();
	}

	/**
	 * In Excel, counts header rows × value columns for each earlier group.
	 */
	private int getBaseAddExcel(int headerGroupIndex) {
		return IntStream.range(0, headerGroupIndex).map(index -> headers[index].getRowCount() * vIndex[index].length).sum();
	}

	/**
	 * Example: row 4 and column 7 give "4/7".
	 */
	private static String getDataKey(int dstRow, int dstColumn) {
		return Integer.toString(dstRow) + '/' + dstColumn;
	}

	/**
	 * Writes a column label, adding " (func)" when func is given. Nothing is written when no
	 * configuration row is found. Labels always use Excel type 4, while value type and alignment
	 * come from the configuration.
	 */
	private void writeLabel(int section, int srcColumn, int baseRow, int dstRow, int dstColumn, String func) {
		AbstractColumnDesc columnDesc = srcModel.getColumnDesc(srcColumn);
		String label = getColumnLabel(columnDesc.getColumnName(), baseRow, section);
		if (label == null) {
			return;
		}
		if (func != null) {
			label = label + " (" + func + ')';
		}
		int valueType = getValueType(columnDesc.getColumnName(), baseRow, section);
		int alignment = getLabelAlignment(columnDesc.getColumnName(), baseRow, section);
		int excelType = 4;
		xlsxWriter.addValue(label, valueType, alignment, excelType, dstRow, dstColumn);
	}

	/**
	 * Writes one cell to the sheet. With useValueParameter the given value is used, otherwise the
	 * source cell, and null is never written or aggregated. Once dataMap exists, each destination
	 * cell has one CrossValue: the first write creates it, and later writes add the source cell.
	 * addValue is then called again for the same cell with the running result, rendered by the
	 * CrossValue's renderer if it has one.
	 */
	private void writeData(int section, final int srcRow, int srcColumn, int ztVi, int dstRow, int dstColumn, int func, String param, CellRenderer renderer, boolean useValueParameter, Object value) {
		Object valueToUse = useValueParameter ? value : srcModel.getValueAt(srcRow, srcColumn);
		if (valueToUse == null) {
			return;
		}
		if (dataMap != null) {
			String dataKey = getDataKey(dstRow, dstColumn);
			CrossValue crossValue = dataMap.get(dataKey);
			if (crossValue == null) {
				crossValue = new CrossValue(srcModel, srcRow, srcColumn, func, param, renderer);
				dataMap.put(dataKey, crossValue);
			} else {
				crossValue.addValue(srcModel, srcRow, srcColumn);
			}
			valueToUse = crossValue.getValue(false);
			CellRenderer crossValueRenderer = crossValue.getRenderer();
			if (crossValueRenderer != null) {
				valueToUse = crossValueRenderer.getText(srcModel, valueToUse, srcRow, srcColumn);
			}
		}
		AbstractColumnDesc srcColumnDesc = srcModel.getColumnDesc(srcColumn);
		int valueType = getValueType(srcColumnDesc.getColumnName(), ztVi, section);
		int alignment = getValueAlignment(srcColumnDesc.getColumnName(), ztVi, section);
		int excelType = getExcelType(srcColumnDesc.getColumnName(), ztVi, section);
		xlsxWriter.addValue(srcModel, srcRow, srcColumn, valueToUse, valueType, alignment, excelType, dstRow, dstColumn);
	}

	/**
	 * Text of a source cell for a frame-mode header line. Returns null for a multiple-choice
	 * column unless its value is a single bit, "" for a null value, and the rendered value
	 * otherwise.
	 */
	private String getXcnfData(int srcRow, int srcColumn) {
		AbstractColumnDesc columnDesc = srcModel.getColumnDesc(srcColumn);
		if (columnDesc instanceof ColumnDescMultipleChoice
		||	columnDesc instanceof ColumnDescMultipleChoiceLong) {
			Number val = (Number) srcModel.getValueAt(srcRow, srcColumn);
			if (!isSingleBitValue(val)) {
				return null;
			}
		}
		Object value = srcModel.getValueAt(srcRow, srcColumn);
		return value == null ? "" : columnDesc.getRenderedValue(srcModel, srcRow, value);
	}

	/**
	 * Renders segment pos of the key as a value of the source column. Returns "" when the segment
	 * loads to null.
	 */
	private String getMcData(int srcRow, int srcColumn, String key, int pos) {
		String keyElement = getKeyElement(key, pos);
		AbstractColumnDesc columnDesc = srcModel.getColumnDesc(srcColumn);
		Object value = columnDesc.loadInitialValue(keyElement);
		return value == null ? "" : columnDesc.getRenderedValue(srcModel, srcRow, value);
	}

	/**
	 * A pos of -1 means the column is not in the key, so the source value is used.
	 */
	private Object getMcLabelData(int srcRow, int srcColumn, String key, int pos) {
		if (pos == -1) {
			return srcModel.getValueAt(srcRow, srcColumn);
		}
		String keyElement = getKeyElement(key, pos);
		return srcModel.getColumnDesc(srcColumn).loadInitialValue(keyElement);
	}

	/**
	 * Returns segment pos of a '/'-separated key. A pos of 0 or below gives the first segment, and
	 * a pos past the end gives "". Example: "1/A/x" with pos 1 gives "A".
	 */
	static String getKeyElement(String key, int pos) {

		String res;
		int cPos = 0;
		do {
			int position = key.indexOf('/');
			res = position != -1 ? key.substring(0, position) : key;
			key = position != -1 ? key.substring(position + 1) : "";
		} while (++cPos <= pos);
		return res;
	}

	/**
	 * True only for a positive power of two. Example: 8 gives true, while 6 and 0 give false.
	 */
	private static boolean isSingleBitValue(Number value) {
		if (value == null) {
			return false;
		}
		long longValue = value.longValue();
		long currentBitValue = 1L;
		while (currentBitValue <= longValue) {
			if (currentBitValue == longValue) {
				return true;
			}
			currentBitValue *= 2;
		}
		return false;
	}

	/**
	 * Marks a cell with "x", using fixed formats and no source cell.
	 */
	private void writeX(int dstRow, int dstColumn) {
		int valueType = 2;
		int alignment = 3;
		int excelType = 4;
		xlsxWriter.addValue(null, -1, -1, "x", valueType, alignment, excelType, dstRow, dstColumn);
	}

	/**
	 * Builds the frame-mode destination model. Label columns come first. Then each header group
	 * gets one block per value column, and each block is a leading column plus one column per
	 * header row. A value column with code 256 becomes a string column, and a group without value
	 * columns gets one block of "PRESENT" string columns. Column labels start empty, and the
	 * export steps fill them.
	 */
	private void makeDstModel() {
		dstModel = ViewModelGenerator.generator(context).viewName("XCNF_EE_TPL").noData().generateViewModel();
		AbstractColumnDesc[] cds = new AbstractColumnDesc[labelDescs.length + getSectionsSize()];
		for (int k = 0; k < labelDescs.length; k++) {
			int columnIndex = labelDescs[k].getColumnIndex();
			cds[k] = srcModel.getColumnDesc(columnIndex).makeClone();
			initColumnDesc(cds[k], k);
			// The label text moves to columnCnfLabel. The visible header is built later from the
			// export lines.
			cds[k].columnCnfLabel = cds[k].columnLabel;
			cds[k].columnLabel = "";
			cds[k].setColumnPresent(true);
			cds[k].columnWidth = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
			cds[k].columnExportWidth = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
			cds[k].setColumnPosition(k);
			// Aggregated label columns get the function name in their name and label, so two codes
			// on one column give distinct names.
			if (labelFunc[k] != 0) {
				String functionName = getFunctionName(labelFunc[k]);
				cds[k].columnName = cds[k].columnName + '_' + functionName;
				cds[k].columnCnfLabel = cds[k].columnCnfLabel + " (" + functionName + ')';
			}
		}
		int column = labelDescs.length;
		int pos = labelDescs.length;
		for (int m = 0; m < headerGroupMap.length; m++) {
			ColumnDescVirtual cdv = null;
			int vLength = vIndex[m].length > 0 ? vIndex[m].length : 1;
			for (int v = 0; v < vLength; v++) {
				ColumnDescString tpl = null;
				// The first block of a group leads with a ColumnDescVirtual over all its value
				// columns. Later blocks lead with a virtual slave clone.
				if (v == 0) {
					final String srcName;
					final String srcLabel;
					if (vIndex[m].length > 0) {
						AbstractColumnDesc src = srcModel.getColumnDesc(vIndex[m][v]);
						srcName = src.columnName + m;
						srcLabel = src.maskLabel + m;
					} else {
						tpl = new ColumnDescString();
						tpl.columnName = "PRESENT" + m;
						tpl.columnLabel = "present" + m;
						tpl.maskLabel = "present" + m;
						srcName = tpl.columnName;
						srcLabel = tpl.maskLabel;
					}
					cdv = ColumnDescVirtual.makeColumnDescVirtual(vLength, srcName);
					if (vIndex[m].length > 0) {
						setCdvValues(cdv, vIndex[m]);
					} else {
						// Without value columns, the virtual column takes its settings from the
						// column right after it.
						int[] ind = new int[1];
						ind[0] = column + 1;
						setCdvValues(cdv, ind);
					}
					cds[column] = cdv;
					cds[column].columnLabel = "[Value-Columns" + m + ']';
					cds[column].maskLabel = srcLabel;
					cds[column].setColumnPresent(true);
					initColumnDesc(cds[column], column);
					// The name carries the group and value numbers, so it stays distinct across
					// groups.
					cds[column].columnName = '$' + cds[column].columnName + '/' + m + '/' + v;
				} else {
					cds[column] = srcModel.getColumnDesc(vIndex[m][v]).makeClone();
					initColumnDesc(cds[column], column);
					cds[column].columnName = '$' + cds[column].columnName + '/' + v;
					cds[column].virtual = true;
					cds[column].slave = true;
					cds[column].columnLabel = '[' + cds[column].columnLabel + ']';
				}
				cds[column].columnWidth = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
				cds[column].columnExportWidth = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
				cds[column].columnIndex = column;
				cds[column].editable = 0;
				cds[column].setColumnPosition(pos);
				int size = headers[m].getRowCount();
				for (int kk = 0; kk < size; kk++) {
					int index = column + 1 + kk;
					// Whether any value columns exist is decided by header group m itself.
					if (vIndex[m].length > 0) {
						if (vFunc[m][v] == 256) {
							AbstractColumnDesc columnDesc = srcModel.getColumnDesc(vIndex[m][v]);
							cds[index] = new ColumnDescString(columnDesc.getColumnName());
							cds[index].maskLabel = columnDesc.maskLabel;
						} else {
							cds[index] = srcModel.getColumnDesc(vIndex[m][v]).makeClone();
						}
					} else {
						if (tpl == null) {
							throw new IllegalStateException("This should never happen!");
						}
						cds[index] = tpl.makeClone();
					}
					initColumnDesc(cds[index], index);
					// Every header-row column name carries the group, value and header row
					// numbers. Example: suffix "/0/1/2" means group 0, value 1, header row 2.
					cds[index].columnName = cds[index].getColumnName() + '/' + m + '/' + v + '/' + kk;
					cds[index].dependent = true;
					cds[index].columnCnfLabel = cds[v].columnLabel;
					cds[index].columnLabel = "";
					cds[index].columnIndex = column + 1 + kk;
					cds[index].editable = 0;
					cds[index].columnWidth = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
					cds[index].columnExportWidth = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
					cds[index].setColumnPosition(pos++);
				}
				// The next block starts after this leading column and its header rows.
				column += size + 1;
			}
			if (cdv == null)
				throw new IllegalStateException("This should never happen!");
			if (vIndex[m].length == 0) {
				cdv.assignValue(cds, ColumnDescVirtual.Type.ALIGN, cdv.columnIndex, 1);
				cdv.assignValue(cds, ColumnDescVirtual.Type.ALIGNMENT, cdv.columnIndex, 0);
			}
			cdv.configureDependent(GridColumnModel.COLUMN_TYPE, cds, cdv.columnPosition);
			cdv.assignPosDependent(cds, GridColumnModel.COLUMN_TYPE, cdv.columnIndex, cdv.columnPosition, cdv.columnPresent);
		}
		dstModel.setColumnDesc(cds);
		dstModel.init(0);
		ViewDesc viewDesc = dstModel.getViewDesc();
		// The layout is stored per view and profile under this context, apart from the source
		// view's layout.
		viewDesc.layoutContext = "$cross/" + myViewName + '/' + myProfileName;
		initLayout(viewDesc);
		ViewDesc.loadViewLayout(context, viewDesc, viewDesc.getViewName(), ViewContexts.getLayoutProfileFor(context), true);
		dstModel.remap(true);
	}

	/**
	 * Total width of the header blocks. Example: 3 header rows and 2 value columns give 8.
	 */
	private int getSectionsSize() {
		int res = 0;
		for (int m = 0; m < headerGroupMap.length; m++) {
			int vLength = vIndex[m].length > 0 ? vIndex[m].length : 1;
			res += (headers[m].getRowCount() + 1) * vLength;
		}
		return res;
	}

	/**
	 * Returns the name of an aggregation code from the XCNF_SL_AGG keylist. It is used in labels
	 * and column names.
	 */
	private String getFunctionName(int functionKey) {
		Keylist<Integer, String> aggregations = ViewContexts.getKeylist(context, "XCNF_SL_AGG");
		return aggregations.getValue(functionKey);
	}

	/**
	 * The virtual column gets the alignment and colour settings of each value column it covers.
	 */
	private void setCdvValues(ColumnDescVirtual cdv, int[] vIndex) {
		cdv.setValues(ColumnDescVirtual.Type.ALIGN, IntStream.of(vIndex).map(index -> srcModel.getColumnDesc(index).align).toArray());
		cdv.setValues(ColumnDescVirtual.Type.ALIGNMENT, IntStream.of(vIndex).map(index -> srcModel.getColumnDesc(index).alignment).toArray());
		cdv.setValues(ColumnDescVirtual.Type.TABLE_COLOUR, IntStream.of(vIndex).map(index -> srcModel.getColumnDesc(index).tableColourNr).toArray());
	}

	private static void initLayout(ViewDesc viewDesc) {
		viewDesc.setColumnLayout("");
		viewDesc.setFilterLayout("");
		viewDesc.setExportLayout("");
		viewDesc.setScrollable(true);
		viewDesc.setButtons(2);
	}

	/**
	 * Prepares a copied descriptor for the read-only cross table. It removes the initializer,
	 * updater, not-null and filter settings, and wraps the renderer in a CrossRenderer.
	 */
	private void initColumnDesc(AbstractColumnDesc columnDesc, int columnIndex) {
		columnDesc.columnIndex = columnIndex;
		columnDesc.removeInitalizerKonfiguration();
		columnDesc.removeUpdaterKonfiguration();
		columnDesc.setNotNull(false);
		columnDesc.filterPresent = false;
		CellRenderer columnRenderer = columnDesc.getRenderer();
		columnDesc.setRenderer(columnRenderer == null ? renderer : new CrossRenderer(columnRenderer));
	}

	/**
	 * Builds the frame on dstModel with a CmdPanelCross. That panel receives the source model, the
	 * index arrays, the keys, the label sizes, the header models and the additional columns.
	 */
	private void makeDstFrame() throws SQLException {
		ViewFrameGenerator vfg = ViewFrameGenerator.generator(context);
		ViewDesc viewDesc = dstModel.getViewDesc();
		viewDesc.setCmdPanelType(CmdPanelCross.class.getName());
		vfg.setViewModel(dstModel, viewDesc);
		vfg.setFlags(0, 3);
		dstFrame = vfg.generateViewFrame();

		CmdPanelCross cpc = (CmdPanelCross) dstFrame.getViewPanel().getCmdPanel();
		cpc.setSrcModel(srcModel);
		cpc.setColumns(labelDescs, labelFunc, labelMapIndex, vIndex);
		cpc.setKeys(headerKey, labelKeys);
		cpc.setLabelSizes(Stream.of(labels).mapToInt(TableModel::getRowCount).toArray());
		cpc.setColModel(headers);
		cpc.setAddColumns(addColumn);
		ViewPanel viewPanel = srcModel.getViewPanel();
		// The title is only set when the source model has a panel.
		if (viewPanel != null) {
			JInternalFrame frame = Utilities.getParentJInternalFrame(viewPanel.getComponent());
			dstFrame.setTitle("Kreuztabelle:  " + frame.getTitle() + "  (" + myProfileName + ')');
		}
		if (defaultRenderer != null) {
			dstFrame.getViewPanel().getCnfTable().setDefaultRenderer(defaultRenderer);
		}
		checkInsertLayout(dstFrame.getViewPanel().getViewDesc());
	}

	/**
	 * When no layout row exists yet for this profile, view and layout context, the view
	 * description is saved once with its export layout cleared.
	 */
	private void checkInsertLayout(ViewDesc viewDesc) throws SQLException {
		String profileExistsSql = "select count(*) from xcnf_view_layout where profile_nr=? and view_name=? and context=?";
		if (SqlExecutor.selectSingleValue(context, profileExistsSql, Integer.class, ViewContexts.getLayoutProfileFor(context), viewDesc.getViewName(), viewDesc.layoutContext)
				.intValue() == 0) {
			viewDesc.setExportLayout(null);
			viewDesc.save(context);
		}
	}

	/**
	 * Uses the same spec format as getRenderer, but without the "0" form. On failure the error is
	 * reported and defaultRenderer keeps its earlier value.
	 */
	void setDefaultRenderer(String rendererSpec) {

		String type = rendererSpec;
		String params = null;
		int pos = rendererSpec.indexOf(' ');
		if (pos != -1) {
			type = type.substring(0, pos);
			params = rendererSpec.substring(pos + 1);
		}
		try {
			defaultRenderer = ViewContexts.newInstanceOf(context, type, XcnfRenderer.class);
			defaultRenderer.setViewContext(context);
			if (params != null) {
				defaultRenderer.setParams(params);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
			Global.err(getViewContext(), "can't make renderer from: " + rendererSpec, exc);
		}
	}

	/**
	 * Builds every key a source row yields for the given columns. Column values are joined with
	 * '/', and a multiple-choice column adds one key per set bit, giving the cross product.
	 * Example: a multiple-choice value 5 followed by "A" gives "1/A" and "4/A". No columns give an
	 * empty list, a null multiple-choice value gives no keys, and any other null value gives "".
	 */
	private static List<String> getMKey(ViewModel viewModel, int row, int[] column) {
		if (column.length == 0) {
			return new ArrayList<>();
		}
		Object value = ViewModels.getValueAt(viewModel, row, column[0], Object.class);
		AbstractColumnDesc columnDesc = viewModel.getColumnDesc(column[0]);
		if (columnDesc instanceof ColumnDescMultipleChoice || columnDesc instanceof ColumnDescMultipleChoiceLong) {
			if (value == null) {
				// A row with no choice set therefore falls into no group.
				return List.of();
			}
			List<String> mcKeys = getMcKeys(((Number) value).longValue());
			if (column.length <= 1) {
				return mcKeys;
			}
			List<String> res = new ArrayList<>();
			for (String mcKey : mcKeys) {
				for (String m1Key : getM1Key(viewModel, row, column)) {
					res.add(mcKey + '/' + m1Key);
				}
			}
			return res;
		} else {
			String stringValue = Objects.toString(value, "");
			if (column.length <= 1) {
				List<String> res = new ArrayList<>();
				res.add(stringValue);
				return res;
			}
			List<String> res = getM1Key(viewModel, row, column);
			int size = res.size();
			for (int i = 0; i < size; i++) {
				String element = stringValue + '/' + res.get(i);
				res.set(i, element);
			}
			return res;
		}
	}

	/**
	 * Returns the keys for all columns but the first.
	 */
	private static List<String> getM1Key(ViewModel viewModel, int row, final int[] column) {
		int[] col = new int[column.length - 1];
		for (int k = 1; k < column.length; k++) {
			col[k - 1] = column[k];
		}
		return getMKey(viewModel, row, col);
	}

	/**
	 * Returns one decimal string per set bit, lowest first. A value of 0 or below gives none.
	 * Example: 6 gives "2" and "4".
	 */
	private static List<String> getMcKeys(long value) {

		List<String> keys = new ArrayList<>();
		long key = 1L;
		while (key <= value) {
			if ((value & key) != 0) {
				keys.add(Long.toString(key));
			}
			key *= 2;
		}
		return keys;
	}

	private ViewContext getViewContext() {
		return context;
	}
}
