/*
 * Holds the state behind the export dialog for one view panel: a copy of the panel's rows, the
 * rows selected when it was built, the export parameter row of the chosen profile, and the
 * sequential model being exported. loadParameter must run before anything that reads or writes
 * parameters, including setMyModel, because those calls go to parameterModel, which starts out
 * null. After that, updateTreeSpec rebuilds the exported model from the selected rows via a
 * JoinedModel and carries the column export settings over. User-added "extra" string columns live
 * both as trailing columns of the model and as a ';'-joined EXTRA_COLUMNS parameter, and the code
 * keeps the two in step. saveOptions writes the tree spec and column layout back into the
 * parameters and stores them with the profile.
 */
package xcnf.core.view.export.dialog;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.XmlOut;
import xcnf.core.swing.Cancellable;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.util.Loggers;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.export.ExportParameter;
import xcnf.core.view.export.Exporter;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.JoinedModel;
import xcnf.core.view.model.internal.SequentialViewModelAdapter;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.ViewTable;

/** Invariant: parameter model holds all parameter
 */
public final class ExportDialogModel {
	private static final Logger logger = LoggerFactory.getLogger(ExportDialogModel.class);
	/**
	 * Default buffer size passed to JoinedModel by createJoinedModel().
	 */
	public static final int BUF_SIZE = 30;
	/**
	 * Extra column names are this prefix plus the label with spaces turned into "__", e.g. label
	 * "Order Date" becomes "#Order__Date".
	 */
	private static final String EXTRA_COLUMN_PREFIX = "#";
	
	private final ViewPanel parentViewPanel;
	private final ViewModel originalModel;
	/**
	 * Model row indices selected in the parent panel when the dialog model was created; later
	 * changes to the panel's selection are not seen.
	 */
	private final int[] selectedIndices;
	private final ExportParameter exportParameter;

	private ViewModel parameterModel;
	// currently valid context
	private final ViewContext context;

	/**
	 * Profile number and name used by doLoadParameter; they are replaced by storeParameters and
	 * setProfile, and reset to 0/"default" when loading falls back.
	 */
	private int myProfileNr;
	private String myProfileName = "default";
	
	private SequentialViewModel model;
	private String treeSpec;

	private String columnLayout;

	private final Component component;

	public ExportDialogModel(ViewPanel viewPanel, ViewModel aModel, ViewContext context, Component comp) {
		parentViewPanel = viewPanel;

		this.context = context;

		this.component = comp;

		exportParameter = new ExportParameter(viewPanel.getViewDesc().getViewName(), context);

		selectedIndices = ViewPanels.selectedModelRowsOf(parentViewPanel);

		// The table color is read from the first selected row before the copy, so that it can be
		// set again on the copy's switch column.
		Color tableColor = null;
		int switchColumn = aModel.getSwitchColumn();

		if (switchColumn != -1 && selectedIndices.length > 0)
			tableColor = aModel.getTableColor(selectedIndices[0], switchColumn);

		// Copies every row of the given model, so later work on originalModel does not go through
		// aModel.
		originalModel = aModel.copy(IntStream.range(0, aModel.getRowCount()).toArray(), false);

		if (switchColumn != -1)
			originalModel.setSwitchColumn(switchColumn, tableColor);
	}

	private SequentialViewModelAdapter createSequentialViewModelAdapterFromOriginalModel() {
		// Only the rows selected in the parent panel go into the exported model; the copy is
		// wrapped in a filter model before the sequential adapter is built.
		ViewModel model = originalModel.copy(selectedIndices, false);
		SequentialViewModelAdapter sequentialViewModelAdapter = new SequentialViewModelAdapter(ViewModels.ensureFilterModel(model));

		int swColumn = model.getSwitchColumn();

		if (swColumn != -1) {
			Color tableColor = model.getTableColor(0, swColumn);

			originalModel.setSwitchColumn(swColumn, tableColor);
		}

		return sequentialViewModelAdapter;
	}

	public SequentialViewModel getMyModel() {
		return model;
	}

	public void setMyModel(SequentialViewModel myModel) {
		// The parameter model is pointed at the new master even when the model is unchanged, so
		// the equality check below only skips re-adding the extra columns.
		parameterModel.setMasterModel(myModel, null);

		if (myModel.equals(model))
			return;

		model = myModel;

		if (hasExtraColumnFeature()) {
			String extraColumns = getParameter("EXTRA_COLUMNS", "");

			if (!extraColumns.isEmpty()) {
				String[] columnNames = extraColumns.split(";");

				// Rebuilds each stored extra column on the new model by turning its name back into
				// a label: "#Order__Date" loses "__" and the leading prefix character and becomes
				// "Order Date". It passes add=false so the parameter is not appended to a second
				// time.
				Stream.of(columnNames)
					.distinct()
					.map(columnName -> columnName.replace("__", " ").substring(1))
					.forEach(columnLabel -> addColumn(columnLabel, false));
			}
		}
	}

	/**
	 * Maps each distinct stored extra column name to its descriptor in the current model; order
	 * follows the parameter string.
	 */
	List<AbstractColumnDesc> getExtraColumns() {
		String extraColumns = getParameter("EXTRA_COLUMNS", "");

		if (extraColumns.isEmpty())
			return List.of();

		String[] columnNames = extraColumns.split(";");

		return Stream.of(columnNames)
				.distinct()
				.map(columnName -> ViewModels.findColumnDesc(model, columnName))
				.toList();
	}

	boolean hasExtraColumnFeature() {
		return parameterModel.findColumn("EXTRA_COLUMNS") != -1;
	}

	/**
	 * Removes one extra column from both the model and the EXTRA_COLUMNS parameter, and does
	 * nothing if the model has no such column. The extra columns are taken to be the last columns
	 * of the model: all of them are removed and every one except the target is added back.
	 * Example: columns A,B,#x,#y with EXTRA_COLUMNS "#x;#y", removing #x leaves A,B,#y and the
	 * parameter "#y".
	 */
	void removeColumn(AbstractColumnDesc columnDesc) {
		if (model.findColumn(columnDesc.getColumnName()) == -1)
			return;
		
		String extraColumnsString = getParameter("EXTRA_COLUMNS", "");
		List<String> xtraColumns = new ArrayList<>();

		// remove duplicates
		for (String extraColumn : removeDuplicates(extraColumnsString.split(";"))) {
			if (model.findColumn(extraColumn) != -1)
				xtraColumns.add(extraColumn);
		}

		String[] extraColumns = xtraColumns.toArray(String[]::new);
		AbstractColumnDesc[] extraCds = new AbstractColumnDesc[extraColumns.length - 1];
		AbstractColumnDesc[] allCds = model.getAllColumnDescs();
		int extraCdIndex = 0;

		for (int k = 0; k < extraColumns.length; ++k) {
			// Reads the k-th trailing column, which lines up with extraColumns[k] when the stored
			// order matches the column order.
			AbstractColumnDesc srcCd = allCds[allCds.length - extraColumns.length + k];

			if (!columnDesc.getColumnName().equals(srcCd.getColumnName()))
				extraCds[extraCdIndex++] = srcCd;
		}

		model.removeColumns(extraColumns.length);

		if (extraCds.length > 0)
			model.addColumns(extraCds);

		List<String> columns = new ArrayList<>();

		for (String col : extraColumns)
			if (!columnDesc.getColumnName().equals(col))
				columns.add(col);

		setParameter("EXTRA_COLUMNS", String.join(";", columns));
	}

	/**
	 * Returns the existing descriptor if a column with the derived name is already present, so
	 * repeated calls do not add duplicates. Otherwise it appends a new String column at the end of
	 * the model and, only when add is true, appends its name to EXTRA_COLUMNS.
	 */
	AbstractColumnDesc addColumn(String label, boolean add) {
		String columnName = (EXTRA_COLUMN_PREFIX + label).replace(" ", "__");

		for (AbstractColumnDesc columnDesc : model.getAllColumnDescs())
			if (columnDesc.getColumnName().equals(columnName))
				return columnDesc;

		AbstractColumnDesc colDesc = new ColumnDescString();

		colDesc.columnName = columnName;
		colDesc.columnLabel = Objects.requireNonNullElse(label, colDesc.getColumnName());
		colDesc.dataType = "String";
		colDesc.maskLabel = colDesc.getColumnName();
		colDesc.columnPosition = model.getColumnCount();

		model.addColumns(new AbstractColumnDesc[] { colDesc });

		String extraColumns = getParameter("EXTRA_COLUMNS", "");

		extraColumns = extraColumns.isEmpty() ? colDesc.getColumnName() : extraColumns + ";" + colDesc.getColumnName();

		if (add)
			setParameter("EXTRA_COLUMNS", extraColumns);

		return colDesc;
	}

	/**
	 * Keeps the first occurrence of each name in its original order, e.g. {"#a","#b","#a"} becomes
	 * {"#a","#b"}; the input array is changed in place, with later duplicates set to null before
	 * they are filtered out.
	 */
	private static String[] removeDuplicates(String[] extraColumns) {
		for (int k = 1; k < extraColumns.length; ++k) {
			String col = extraColumns[k];

			if (col != null)
				for (int j = 0; j < k; ++j) {
					if (extraColumns[j] != null && col.equals(extraColumns[j])) {
						extraColumns[k] = null;
						break;
					}
				}
		}

		return Arrays.stream(extraColumns)
				.filter(Objects::nonNull)
				.toArray(String[]::new);
	}

	public ViewDesc getParentViewDesc() {
		return parentViewPanel.getViewDesc();
	}

	public String getExportedViewName() {
		return parentViewPanel.getViewDesc().getViewName();
	}

	public ViewPanel getParentViewPanel() {
		return parentViewPanel;
	}
	
	public JoinedModel createJoinedModel(int bufferSize) {
		return new JoinedModel(parentViewPanel, selectedIndices, createSequentialViewModelAdapterFromOriginalModel(), bufferSize);
	}

	public JoinedModel createJoinedModel() {
		return createJoinedModel(BUF_SIZE);
	}

	public void restoreSelection() {
		parentViewPanel.restoreSelection();
	}

	public ExportParameter getExportParameters() {
		return exportParameter;
	}

	/**
	 * Writes the parameters through ExportParameter and then takes over the profile number and
	 * name it reports, which can differ after a profile switch.
	 */
	String storeParameters(boolean owner, boolean switchProfile) throws SQLException, IOException, UserErrorException {
		ExportParameter exportParameters = getExportParameters();

		String result = exportParameters.storeToDB(owner, switchProfile);
		
		myProfileNr = exportParameters.getProfileNr();
		myProfileName = exportParameters.getProfileName();

		return result;
	}

	public void setProfile(String profileName, int profileNr) {
		myProfileNr = profileNr;
		myProfileName = profileName;
	}
	
	/**
	 * Loads the parameters for the current profile, turning checked failures into
	 * IllegalStateException.
	 */
	public void loadParameter() {
		try {
			doLoadParameter();
		} catch (IOException | UserErrorException exc) {
			throw new IllegalStateException(exc);
		}
	}

	private void doLoadParameter() throws IOException, UserErrorException {
		exportParameter.setProfileNr(myProfileNr);
		// If the current profile yields no parameter model, the code falls back to profile 0 named
		// "default" and loads again with the last flag set to true.
		parameterModel = exportParameter.loadParameter(myProfileName, null, null, false);

		if (parameterModel == null) {
			myProfileNr = 0;
			myProfileName = "default";
			exportParameter.setProfileNr(myProfileNr);
			parameterModel = exportParameter.loadParameter(myProfileName, null, null, true);
		}

		// When the parameters are empty, tree spec and column layout start out empty; otherwise
		// they are read from row 0, and a missing value becomes "".
		if (exportParameter.isEmpty()) {
			treeSpec = "";
			columnLayout = "";
		}
		else {
			treeSpec = ViewModels.getOptionalValueAt(parameterModel, 0, "TREE_SPEC", String.class).orElse("");
			columnLayout = ViewModels.getOptionalValueAt(parameterModel, 0, "COLUMN_LAYOUT", String.class).orElse("");
		}
	}

	public String getUsrName() {
		return getUsrName(myProfileNr);
	}

	/**
	 * Looks up the user name linked to the profile number for this context's application; returns
	 * null when no row matches and wraps SQL errors in IllegalStateException.
	 */
	private String getUsrName(int profileNr) {
		try {
			String sql = "select U.USR_NAME from XCNF_APP_USR A,XCNF_USR u " +
				"where A.PROFILE_NR=? and A.TYPE=2 and A.USR_ID=U.USR_ID and A.APP_ID=?";
			return SqlExecutor.selectOptionalValue(context, sql, String.class, profileNr, ViewContexts.getAppIdFor(context)).orElse(null);
		} catch (SQLException exc) {
			throw new IllegalStateException(exc);
		}
	}
	
	public String getProfileName() {
		return myProfileName;
	}

	/**
	 * Parameters are always read from row 0 of the parameter model; a null value yields
	 * defaultValue.
	 */
	public String getParameter(String parameterColumnName, String defaultValue) {
		String value = ViewModels.getValueAt(parameterModel, 0, parameterColumnName, String.class);

		return Objects.toString(value, defaultValue);
	}

	public void setParameter(String parameterColumnName, Object value) {
		ViewModels.setValueAt(parameterModel, value, 0, parameterColumnName);
	}

	/* myCnfDataTable: table whose part is exported */
	public Exporter createExporter(Path exportPath, ViewTable myCnfDataTable) {
		Exporter exporter = new Exporter(exportPath, myCnfDataTable.getComponent());
		exporter.setParameterModel(parameterModel);
		
		return exporter;
	}

	/**
	 * Records the profile as a small XML fragment, with the name in tag "n" and the number in tag
	 * "nr", in the parent view's export layout.
	 */
	private void saveToViewDesc(int profileNr, String profileName) {
		XmlOut xml = new XmlOut();

		xml.putStartTag("n");
		xml.putContents(profileName);
		xml.putEndTag("n");

		xml.putStartTag("nr");
		xml.putContents(Integer.toString(profileNr));
		xml.putEndTag("nr");

		getParentViewDesc().setExportLayout(xml.getResult());
	}

	private void saveToViewDesc() {
		saveToViewDesc(myProfileNr, myProfileName);
	}
	
	private boolean isLayoutProfile() {
		return myProfileNr == ViewContexts.getLayoutProfileNrFor(context);
	}

	public void closeMyModel() {
		model.close();
	}

	/**
	 * Returns false and leaves everything unchanged if the spec is the same. Otherwise it closes
	 * the old model, rebuilds from the tokenized spec, and copies presence and width, matched by
	 * column name, from the old model's export-present columns into the new one. Positions are
	 * renumbered from 0 in the old order, so gaps left by columns missing from the new model close
	 * up, e.g. old positions 0,2,5 with the middle column gone become 0,1.
	 */
	public boolean updateTreeSpec(String newTreeSpec) {
		if (newTreeSpec.equals(treeSpec))
			return false;

		treeSpec = newTreeSpec;
		closeMyModel();
		saveTableLayout();

		JoinedModel joinedModel = createJoinedModel();
		StringTokenizer tokenizer = new StringTokenizer(treeSpec);

		joinedModel.buildDetails(tokenizer, null);

		// Collected before the new model replaces the old one, because the old descriptors are the
		// source of the settings copied below.
		List<AbstractColumnDesc> presentColumnDescs = Stream.of(model.getAllColumnDescs())
				.filter(columnDesc -> columnDesc.exportPresent)
				.sorted(Comparator.comparing(columnDesc -> columnDesc.exportPosition))
				.toList();
		SequentialViewModel newModel = joinedModel.make();

		// Starts with every column of the new model hidden, so only columns matched below are
		// exported.
		Stream.of(newModel.getAllColumnDescs())
			.forEach(columnDesc -> columnDesc.setExportPresent(false));

		int exportPosition = 0;

		for (AbstractColumnDesc srcColumnDesc : presentColumnDescs) {
			Optional<AbstractColumnDesc> optionalDstColumnDesc =
					ViewModels.findColumnDescQuitely(newModel, srcColumnDesc.getColumnName());

			if (optionalDstColumnDesc.isPresent()) {
				AbstractColumnDesc dstColumnDesc = optionalDstColumnDesc.get();

				dstColumnDesc.setExportPresent(srcColumnDesc.exportPresent);
				dstColumnDesc.setExportPosition(exportPosition++);
				dstColumnDesc.setColumnExportWidth(srcColumnDesc.columnExportWidth);
			}
		}

		// Installing the new model also re-adds the stored extra columns to it.
		setMyModel(newModel);

		return true;
	}

	public void refresh() {
		try {
			model.refresh();
		} catch (IOException ignored) {
			Loggers.logIgnoredThrowable(logger, ignored);
		}
	}

	private void saveTableLayout() {
		AbstractColumnDesc[] cds = model.getAllColumnDescs();

		columnLayout = ColumnDescs.getExportLayout(cds);
	}

	public int getProfileNr() {
		return myProfileNr;
	}
	
	public String getTreeSpec() {
		return treeSpec;
	}

	/**
	 * Stores with owner set when the current profile is the layout profile and with no profile
	 * switch. The view desc is written before storing, so it gets the profile number and name held
	 * before the store.
	 */
	void saveOptions() throws SQLException, IOException, UserErrorException {
		AbstractColumnDesc[] columnDescs = model.getAllColumnDescs();

		columnLayout = ColumnDescs.getExportLayout(columnDescs);

		setParameter("TREE_SPEC", getTreeSpec());
		setParameter("COLUMN_LAYOUT", columnLayout);

		saveToViewDesc();

		String layoutString = storeParameters(isLayoutProfile(), false);

		getParentViewDesc().saveExport(context, layoutString);
	}

	public void saveOptions(ViewModel viewModel, boolean switchProfile)
			throws NumberFormatException, IOException, UserErrorException, SQLException, ExecutionException {
		boolean localSwitchProfile;

		// The user is only asked to switch profile when a switch is requested and the current
		// profile is not the layout profile; the answer from switchProfile then decides whether
		// the store switches.
		if (!switchProfile || isLayoutProfile()) {
			localSwitchProfile = switchProfile;
		} else {
			AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();

			columnLayout = ColumnDescs.getExportLayout(cds);

			setParameter("TREE_SPEC", getTreeSpec());
			setParameter("COLUMN_LAYOUT", columnLayout);

			localSwitchProfile = getExportParameters().switchProfile(component);
		}

		// The actual store runs through SwingWorkers inside a transaction on the view model's
		// context.
		SwingWorkers.doInBackground(new ViewContexts.TransactionalFunction<Cancellable, Void>(viewModel.getViewContext()) {
			@Override
			public Void applyInTransaction(Cancellable cancellable) throws SQLException, IOException, UserErrorException {
				saveOptionsInTransaction(viewModel);

				return null;
			}

			private void saveOptionsInTransaction(ViewModel viewModel)
					throws SQLException, IOException, UserErrorException {
				AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();

				columnLayout = ColumnDescs.getExportLayout(cds);

				setParameter("TREE_SPEC", getTreeSpec());
				setParameter("COLUMN_LAYOUT", columnLayout);

				String layoutString = storeParameters(isLayoutProfile(), localSwitchProfile);

				// Here the view desc is written after storeParameters, so it gets the profile
				// number and name that the store may have changed.
				saveToViewDesc();
				getParentViewDesc().saveExport(context, layoutString);
			}
		});
	}

	public final String getColumnLayout() {
		return columnLayout;
	}

	public final ExportDialog.GenericExportType getExportType() {
		// A missing EXPORT_TYPE_NR counts as CSV.
		return ExportDialog.GenericExportType.forId(ViewModels.getOptionalValueAt(parameterModel, 0, "EXPORT_TYPE_NR", Integer.class)
				.orElseGet(() -> ExportDialog.GenericExportType.CSV.getId()));
	}

	public final void setExportType(ExportDialog.GenericExportType exportType) {
		// Passing null stores the CSV id.
		ViewModels.setValueAt(parameterModel, (exportType == null ? ExportDialog.GenericExportType.CSV : exportType).getId(), 0,
				"EXPORT_TYPE_NR");
	}

}
