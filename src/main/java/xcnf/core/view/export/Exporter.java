package xcnf.core.view.export;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.dip.DipExportRenderer;
import xcnf.core.parser.XmlIn;
import xcnf.core.swing.Cancellable;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.FileTools;
import xcnf.core.util.Utilities;
import xcnf.core.util.XColourUtils;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.AbstractColumnDescDecimal;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XColourRenderer;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.export.renderer.ExportRenderer;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.SequentialViewModelAdapter;

/**
 * main class for data-export
 */
public final class Exporter extends AbstractExportModel {
	private static final Logger logger = LoggerFactory.getLogger(Exporter.class);

	private final JTable myTable;
	private ExportDialog.GenericExportType myExportType;
	private AbstractColumnDesc[] myCds; //column descriptions for the destination-column-map
	private String[] myColumnHeader;	//column headers
	ExportRenderer[] myRenderer;		//renderer for the displayed values
	private int[] myValDisplay;   	//display of values
	private boolean[] myRw;
	private boolean[] myHw;
	private boolean[] myKey;
	private boolean[] myLl;
	private ProgressTracker tracker = ProgressTracker.idle();
	private final Path exportPath;
	private boolean myCancelled;
	private int myMaxRows = -1;

	/* source */
	private String myViewName;		  //main View
	private int myLayoutNr;			  //number of the layout
	private String myProfile;		  //profile for the layout
	private String myXmlString;		  //xml-String
	private ViewModel myParameter;    //parameter-model for this export
	private ViewModel myOriginalModel;
	private SequentialViewModel myModel;
	private int[] myColumns;

	/* destination */
	private int myFormat = 1; //current export-format
	private Color myBackground;
	private Color myForeground;
	private int myAlignment;
	private ViewModel myDstModel;
	private boolean myGis;
	private String myDataFormat;


	/**
	 * Create a new ExportModel for the given path.
	 * @param exportPath where to write the exported data to. Pass {@link ExportDialog#DUMMY_PATH} to skip the writability check.
	 */
	public Exporter(Path exportPath) {
		this(exportPath, null);
	}

	public Exporter(Path exportPath, JTable table) {
		this.exportPath = Objects.requireNonNull(exportPath);
		myTable = table;
	}

	/**
	 * Set a progress tracker. Export always happens synchronously, but this progress tracker may then be used
	 * by some UI components to track the progress (if export takes long)
	 */
	void setProgressTracker(ProgressTracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * @param layout as in the {@link ExportParameter}
	 */
	public void setLayoutNr(int layout) {
		myLayoutNr = layout;
	}

	/** @param name name der View */
	public void setViewName(String name) {
		myViewName = name;
	}

	/** @param profile profile for view */
	public void setProfile(String profile) {
		myProfile = profile;
	}

	/** parameter-model for this export */
	public void setParameterModel(ViewModel model) {
		myParameter = model;
	}

	/**
	 * model-Reference
	 * @param model source-model
	 * @param columns set of selected columns (Must be in destination-order!) or null for all columns in normal order
	 */
	void setModel(ViewModel model, int[] columns) {
		myOriginalModel = model;
		// The array is cloned so later changes by the caller do not affect the export.
		myColumns = columns == null? IntStream.range(0, model.getColumnCount()).toArray() : columns.clone();
	}

	/** model-Reference */
	public void setM(ViewModel model) {
		myOriginalModel = model;
		// A null column selection makes the export rebuild it from COLUMN_LAYOUT.
		myColumns = null;
	}

	/**
	 * set the exportformat and exportType
	 * @param format export format (1 = txt, 2 = csv, 3 = xml, 7 = xlsx, 100 = xcnf)
	 */
	public void setFormat(int format) {
		myFormat = format;
		// The one-argument form always resets the type to CSV, which matters only for format 100.
		myExportType = ExportDialog.GenericExportType.CSV;  /* default for non relevant exports */
	}

	/**
	 * 
	 * @param format export format (1 = txt, 2 = csv, 3 = xml, 7 = xlsx, 100 = xcnf)
	 */
	void setFormat(int format, ExportDialog.GenericExportType exportType) {
		myFormat = format;
		myExportType = exportType;
	}

	/**
	 * Set to export data for gis applications
	 * @param gis <tt>true</tt>: data will be exported for gis applications
	 */
	void setGis(boolean gis) {
		myGis = gis;
	}

	/** initiate the data-export */
	public void export() throws IOException, UserErrorException {
		export(null, null, true, true, myGis);
	}

	/** initiate the data-export */
	void export(String sheet) throws IOException, UserErrorException {
		export(null, sheet, true, true, myGis);
	}

	/**
	 * initiate the data-export into a sheet of a workbook
	 *
	 * @param export previously existing workbook
	 * @param sheetName name of the exported sheet
	 * @param first whether this the first sheet to export
	 * @param last whether this is the last sheet to be exported
	 */
	public XlsxExport export(XlsxExport export, String sheetName, boolean first, boolean last) throws IOException, UserErrorException {
		return export(export, sheetName, first, last, false);
	}

	/** check if the given exportfile/-directory is accessible */
	private static boolean isPathWritable(Path pathToCheck) {
		// For a file that does not exist yet the parent directory must be writable; a path without
		// parent makes getParent return null.
		return Files.exists(pathToCheck)
				? Files.isWritable(pathToCheck)
				: Files.isWritable(pathToCheck.getParent());
	}

	// ------------------------------------- private methods -----------------------------------------------

	/** retrieve charset to be used for writing export data with */
	private static Charset retriveCharset(ViewModel parameterModel)
	{
		final String charsetName = ViewModels.getValueAt(parameterModel, 0, "CHARSET", String.class);
		// Without a CHARSET parameter UTF-8 is used; an unknown name makes Charset.forName throw.
		return charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
	}

	/** run the export, used internally */
	private XlsxExport export(XlsxExport export, String sheetName, boolean first, boolean last, boolean gis) throws IOException, UserErrorException {
		if (myOriginalModel == null)
			throw new IllegalStateException("missing data model");
		
		// The identity comparison lets the DUMMY_PATH instance bypass the writability check; an
		// equal but different Path is still checked.
		if(exportPath != ExportDialog.DUMMY_PATH && !isPathWritable(exportPath))
			throw new IOException("Die Datei ist nicht schreibbar! (" + exportPath + ")");

		final ViewContext ctx = myOriginalModel.getViewContext();
		// A view name takes precedence over an xml string; with neither, the parameter model set
		// from outside is used.
		if(myViewName != null) { //exporter-mode
			final ExportParameter exportParameter = new ExportParameter(myViewName, ctx);
			exportParameter.setProfileNr(myLayoutNr);
			myParameter = exportParameter.loadParameter(myProfile, null, null, false);
		} else if(myXmlString != null) {
			final ExportParameter exportParameter = new ExportParameter(null, ctx);
			myParameter = exportParameter.loadParameter(null, null, myXmlString, false);
		}

		if (myParameter == null)
			throw new IllegalStateException("missing parameters");

		final Charset charset = retriveCharset(myParameter);
		XlsxExport res = null;
		try {
			// The model is wrapped before listeners are disabled; the finally block re-enables
			// them, so a failure before wrapping would leave myModel null there.
			setModel(myOriginalModel);
			myModel.disableListeners(true);
			if (myColumns == null) {
				resetColumns();
			}

			// Format 7 reuses the CSV parameters, and 100 chooses TXT or CSV parameters by the
			// export type.
			switch (myFormat) {
				case 1 -> {
					prepareExport("TXT_COLUMN_MAP", "TXT_COL_DEF", "TXT_VAL_DEF");
					txtExport(charset);
				}
				case 2 -> {
					prepareExport("CSV_COLUMN_MAP", "CSV_COL_DEF", "CSV_VAL_DEF");
					csvExport(charset);
				}
				case 3 -> {
					prepareExport("XML_COLUMN_MAP", "XML_COL_DEF", "XML_VAL_DEF");
					xmlExport(charset);
				}
				case 7 -> {
					prepareExport("CSV_COLUMN_MAP", "CSV_COL_DEF", "CSV_VAL_DEF");
					res = excelExport(export, sheetName, first, last);
				}
				case 100 -> {
					prepareExport(getColumnMap(), getColDef(), getValDef());
					xcnfExport(gis);
				}
				default -> throw new IllegalArgumentException("invalid export format " + myFormat);
			}
		} catch (IOException ioExc) {
			tracker.info("Die Export-Datei kann nicht geöffnet oder geschrieben werden.");
			tracker.info("Möglicherweise ist die Datei bereits in Bearbeitung oder die entspr. Zugriffsrechte fehlen!.");
			throw ioExc;
		} finally {
			myModel.disableListeners(false);
		}
		return res;
	}

	/** @param spec column-map */
	private void prepareExport(String spec, Integer colDef, Integer valDef)
	{
		/* copy selected columns */
		final AbstractColumnDesc[] cds = new AbstractColumnDesc[myColumns.length];
		for (int k = 0; k < cds.length; ++k)
			cds[k] = myModel.getColumnDesc(myColumns[k]);

		/* run the export */
		buildColumnMap(Strings.nullToEmpty(spec), cds, colDef, valDef);
	}
	
	/** 
	 * Retrieve export settings and call {@link #prepareExport(String, Integer, Integer) prepareExport}
	 * @param spec name of the column-map parameter
	 */
	private void prepareExport(String spec, String colDef, String valDef)
	{
		final Integer colDefValue = ViewModels.getValueAt(myParameter, 0, colDef, Integer.class);
		final Integer valDefValue = ViewModels.getValueAt(myParameter, 0, valDef, Integer.class);
		prepareExport(makeSpec(spec), colDefValue, valDefValue);
	}

	/** extract the column-map */
	private String makeSpec(String specColumnName)
	{
		return ViewModels.getValueAt(myParameter, 0, specColumnName, String.class); 
	}
	
	private String getColumnMap()
	{
		return switch (myExportType) {
			case TXT -> ViewModels.getValueAt(myParameter, 0, "TXT_COLUMN_MAP", String.class);
			case GIS_TERM, CSV, XLSX -> ViewModels.getValueAt(myParameter, 0, "CSV_COLUMN_MAP", String.class);
		};
	}

	private Integer getColDef()
	{
		return switch (myExportType) {
			case TXT -> ViewModels.getValueAt(myParameter, 0, "TXT_COL_DEF", Integer.class);
			case GIS_TERM, CSV, XLSX -> ViewModels.getValueAt(myParameter, 0, "CSV_COL_DEF", Integer.class);
		};
	}

	private Integer getValDef()
	{
		return switch (myExportType) {
			case TXT -> ViewModels.getValueAt(myParameter, 0, "TXT_VAL_DEF", Integer.class);
			case GIS_TERM, CSV, XLSX -> ViewModels.getValueAt(myParameter, 0, "CSV_VAL_DEF", Integer.class);
		};
	}

	//definition of the column-names and widths for MS-Excel (XlsxExport)
	private static void setColumnExportLayout(String layout, AbstractColumnDesc[] columnDescs) {
		if (layout == null)
			return;

		final StringTokenizer tokenizer = new StringTokenizer(layout);
		if (!tokenizer.hasMoreTokens())
			return;

		String name = tokenizer.nextToken();

		ColumnDescs.loadExportLayout(columnDescs, tokenizer, name);
	}

	/** 
	 * build the column selection from the column layout of the parameters,
	 * columns that cannot be found are skipped
	 */
	private void resetColumns() {
		String layout = ViewModels.getValueAt(myParameter, 0, "COLUMN_LAYOUT", String.class);

		final int columnCount = myOriginalModel.getColumnCount();
		final List<Integer> columns = new ArrayList<>();
		final StringTokenizer tokenizer = new StringTokenizer(Objects.requireNonNull(layout, "export option 'layout' must not be null"));
		while (tokenizer.hasMoreTokens()) {
			String name = tokenizer.nextToken();
			// The layout is read as triples: name, index, and a third token that is skipped. A
			// missing token throws NoSuchElementException, a non-numeric index
			// NumberFormatException.
			int i = Integer.parseInt(tokenizer.nextToken());
			tokenizer.nextToken();
			// The stored index is used only when it is in range and still names the same column;
			// otherwise the column is found by name, and names not found (-1) are left out.
			if(i < 0 || i >= columnCount || !myOriginalModel.getColumnDesc(i).getColumnName().equals(name))
				i = getIndex(myOriginalModel, name);
			if (i != -1)
				columns.add(i);
		}

		final int size = columns.size();
		myColumns = new int[size];
		for (int k = 0; k < size; ++k) {
			final Integer i = columns.get(k);
			myColumns[k] = i;
		}
	}

	/**
	 * find the column-index for the given column-name
	 * @param name column-name
	 * @return column-index or -1
	 */
	private static int getIndex(ViewModel model, String name) {
		return model.findColumn(name);
	}
	
	/** wrap the model for sequential access */
	private void setModel(ViewModel myVM) {
		myModel = myVM instanceof SequentialViewModel seqViewModel
				? seqViewModel
				: new SequentialViewModelAdapter(myVM);
	}

	/** Build column descriptions from destination-map */
	private void buildColumnMap(String spec, AbstractColumnDesc[] cds, int colDef, int valDef) {
		// The arrays below are all indexed by the position in the selected columns, not by the
		// original model index.
		myCds = cds.clone();

		final int columns = cds.length;
		myColumnHeader = new String[columns];
		myRenderer = new ExportRenderer[columns];
		myValDisplay = new int[columns];
		myRw = new boolean[columns];
		myHw = new boolean[columns];
		myKey = new boolean[columns];
		myLl = new boolean[columns];

		// Every column starts with the default value display, so unmentioned columns keep valDef.
		for (int k = 0; k < columns; ++k)
			myValDisplay[k] = valDef;

		final XmlIn xml = new XmlIn(spec);

		while (xml.hasMore()) {
			String name = null, label = null, renderer = null, type = null,mask;
			boolean rw = false, hw = false, key = false, ll = false;

			// Each entry must start with an "n" element; a malformed or missing tag ends parsing
			// and leaves the remaining columns unconfigured, with default headers filled in below.
			if (!xml.checkStartTag("n"))
				break;

			name = xml.readContents();
			if (name == null || !xml.checkEndTag("n"))
				break;

			if (xml.checkStartTag("l")) {
				label = xml.readContents();
				if (label == null || !xml.checkEndTag("l"))
					break;
			}

			if (xml.checkStartTag("r")) {
				renderer = xml.readContents();
				if (renderer == null || !xml.checkEndTag("r"))
					break;
			}

			if (xml.checkStartTag("t")) {
				type = xml.readContents();
				if (type == null || !xml.checkEndTag("t"))
					break;
			}

			// The "d" and "s" contents are read only to advance the parser; the value is not used.
			if (xml.checkStartTag("d")) {
				mask = xml.readContents();
				if (mask == null || !xml.checkEndTag("d"))
					break;
			}

			if (xml.checkStartTag("s")) {
				mask = xml.readContents();
				if (mask == null || !xml.checkEndTag("s"))
					break;
			}

			if (xml.checkStartTag("rw")) {
				rw = true;
				if (!xml.checkEndTag("rw"))
					break;
			}

			if (xml.checkStartTag("hw")) {
				hw = true;
				if (!xml.checkEndTag("hw"))
					break;
			}

			if (xml.checkStartTag("k")) {
				key = true;
				if (!xml.checkEndTag("k"))
					break;
			}

			if (xml.checkStartTag("ll")) {
				ll = true;
				if (!xml.checkEndTag("ll"))
					break;
			}

			int column = ColumnDescs.findColumnIndexByName(myCds, name);
			// A name not among the selected columns is looked up in all columns of the original
			// model; if it is virtual, the settings go to the dependent columns that directly
			// follow it, stopping at the first non-dependent one.
			if (column == -1) {
				/* column is not selected: if it is a virtual column, configure its dependent columns instead */
				
				final AbstractColumnDesc[] cdes = myOriginalModel.getAllColumnDescs();
				column = ColumnDescs.findColumnIndexByName(cdes, name);
				if(column != -1 && cdes[column].virtual)  {
					for(int i = column + 1; i<cdes.length; i++) {
						if(cdes[i].dependent) {
							
							final int col = ColumnDescs.findColumnIndexByName(myCds, cdes[i].getColumnName());
							
							if(col != -1) {
								configColumn(col, colDef, valDef, label, renderer, type, rw, hw, key, ll);
							}
							
						} else {
							break;
						}
					}
				}
				
				// Names that are neither selected nor virtual are ignored.
				continue;
			}

			configColumn(column, colDef, valDef, label, renderer, type, rw, hw, key, ll);
		}

		// Columns not named in the spec still get a header chosen by colDef.
		for (int k = 0; k < columns; k++) {
			if (myColumnHeader[k] == null) {
				setColHeader(k, colDef);
			}
		}
	}

	/** configure a column for the export (renderer, definition, etc.) */
	private void configColumn(int column, int colDef, int valDef, String label, String renderer, String type, boolean rw, boolean hw, boolean key, boolean ll) {
		if (label != null) {
			myColumnHeader[column] = label;
		} else {
			setColHeader(column, colDef);
		}
		// A missing type counts as ".", which falls through to the default display; only a leading
		// '-' (1) or '+' (2) overrides valDef.
		setValDisplay(column, Objects.toString(type, "."), valDef);
		setRw(column, rw);
		setHw(column, hw);
		setKey(column, key);
		setLl(column, ll);

		if (renderer == null)
			return;

		try {
			// A spec starting with "{i" is taken as a DipExportRenderer configuration; the first
			// two characters and the last character are stripped, so "{iABC}" passes "ABC".
			if (renderer.length() > 2 && renderer.charAt(0) == '{' && renderer.charAt(1) == 'i') {
				final String spec = renderer.substring(2, renderer.length() - 1);
				final DipExportRenderer exportRenderer = new DipExportRenderer();
				exportRenderer.setConfigurationString(spec);
				myRenderer[column] = exportRenderer;
			} else {
				final String className;
				String configurationString = null;
				// Everything after the first space is the renderer's configuration string; with no
				// space (or a space at position 0) the whole text is the class name.
				int end = renderer.indexOf(' ');
				if (end > 0) {
					className = renderer.substring(0, end);
					configurationString = renderer.substring(end + 1);
				} else
					className = renderer;

				myRenderer[column] = ViewContexts.newInstanceOf(myOriginalModel.getViewContext(), className, ExportRenderer.class);
				if (configurationString != null)
					myRenderer[column].setConfigurationString(configurationString);
			}
		} catch (Exception e) {
			logger.trace("illegal specified renderer", e);
			// Any failure while building the renderer (unknown class, bad configuration string) is
			// logged and replaced, so one broken column spec never stops the whole export.
			myRenderer[column] = new IllegalConfigurationRenderer(e);
		}
	}

	private void setColHeader(int column, int colDef) {
		switch (colDef) {
			case 3 -> myColumnHeader[column] = myCds[column].getMaskLabel();
			case 2 -> myColumnHeader[column] = myCds[column].getColumnLabel();
			default -> myColumnHeader[column] = myCds[column].getColumnName();
		}
	}

	private void setValDisplay(int column, String token, int valDef) {
		switch (token.charAt(0)) {
			case '-' -> myValDisplay[column] = 1;
			case '+' -> myValDisplay[column] = 2;
			default -> myValDisplay[column] = valDef;
		}
	}

	@Override
	public int getValDisplay(int column) {
		return myValDisplay[column];
	}

	private void setRw(int column, boolean flag) {
		myRw[column] = flag;
	}

	private void setHw(int column, boolean flag) {
		myHw[column] = flag;
	}

	private void setKey(int column, boolean flag) {
		myKey[column] = flag;
	}

	private void setLl(int column, boolean flag) {
		myLl[column] = flag;
	}

	/** run the txt-export */
	private void txtExport(Charset charset) throws IOException {
		runTxtExport(charset, "\t", false);
	}

	/** run the csv-export */
	private void csvExport(Charset charset) throws IOException {
		runTxtExport(charset, ";", true);
	}

	/** run the export */
	private void runTxtExport(Charset charset, String separator, boolean csv) throws IOException {
		FileTools.writeToPath(exportPath, pathToExportFile -> {
			//make sure the file is closed at the end
			try (Writer writer = Files.newBufferedWriter(pathToExportFile, charset)) {
				final TxtExport exporter = new TxtExport(writer, tracker, separator, csv);
				exporter.setParameter(myParameter);
				exporter.setModel(this);
				exporter.export();
			}
		});
	}

	/**
	 * run the xcnf-export into the destination model
	 *
	 * @param gis <tt>true</tt>: data will be exported for gis applications
	 */
	private void xcnfExport(boolean gis) throws IOException {
		final XcnfExport exporter = new XcnfExport(this, myDstModel, tracker);
		exporter.setMaxRows(myMaxRows);
		exporter.export(gis);
	}

	/**
	 * run the exporter for one sheet; after a cancel the following sheets are skipped
	 */
	private XlsxExport runXlsExport(XlsxExport exporter, String sheetName, boolean first, boolean last) throws IOException {
		// Sheets are exported as a sequence: the first clears the cancel flag, and the last clears
		// it even when skipped, so the next workbook starts fresh.
		if (first)
			myCancelled = false;
		else if (myCancelled) {
			//Skip all the following sheets on cancel
			if (last)
				myCancelled = false;
			return null;
		}
		
		initalizeXlsExporter(exporter);

		exporter.setSheetName(sheetName, first, last);
		try {
			exporter.export();
		} finally {
			// A cancel during this sheet (export fails with "Cancelled") skips the following sheets.
			myCancelled = tracker.isCancelled();
		}
		return exporter;
	}

	private void initalizeXlsExporter(XlsxExport exporter)
	{
		exporter.setParameter(myParameter);
		exporter.setModel(this);
	}

	/** Export the data to a sheet of an (offline) XLSX-document */
	private XlsxExport xlsxExport(XlsxExport export, String sheetname, boolean first, boolean last) throws IOException {
		return runXlsExport(export == null ? new XlsxExport(exportPath, tracker) : export, sheetname, first, last);
	}

	/** Export the data to an (offline) XLSX-document. */
	private void runXlsxExport(XlsxExport exporter) throws IOException {
		initalizeXlsExporter(exporter);
		exporter.export();
	}

	/** Export the data to an (offline) XLSX-document. */
	private void xlsxExport() throws IOException {
		FileTools.writeToPath(exportPath, (pathToExportFile) -> {
			runXlsxExport(new XlsxExport(pathToExportFile, tracker));
		});
	}

	/**
	 * Export to Excel, using the CSV-parameters; with a sheet name the data is written as a sheet of a workbook
	 */
	private XlsxExport excelExport(XlsxExport export, String sheet, boolean first, boolean last) throws IOException{
		// An empty or missing sheet name falls back to the THEMA parameter.
		final String sheetname = Strings.isNullOrEmpty(sheet) ?
				ViewModels.getValueAt(myParameter, 0, "THEMA", String.class) :
				sheet;

		final String layout = ViewModels.getValueAt(myParameter, 0, "COLUMN_LAYOUT", String.class);
		// Column widths and names from COLUMN_LAYOUT are applied to the column descriptions before
		// the workbook is written.
		setColumnExportLayout(layout, myModel.getAllColumnDescs());      //Spaltenbreiten aus den Parametern setzen

		// With a sheet name (even an empty one) the data goes into a shared workbook that is
		// returned; without one a single-sheet file is written and null returned.
		if (sheet != null)
			return xlsxExport(export, sheetname, first, last); //more worksheets in the file
		else
			xlsxExport();
		return null;
	}

	/**
	 * Export the data in xcnf-xml format
	 * @param charset charset used for writing the file
	 */
	private void xmlExport(Charset charset) throws IOException {
		FileTools.writeToPath(exportPath, pathToExportFile -> {
			//make sure the file is closed at the end
			try (Writer writer = Files.newBufferedWriter(pathToExportFile, charset)) {
				final XcnfXmlExport exporter = new XcnfXmlExport(writer, tracker, myModel.getViewDesc().getViewName());
				exporter.loadParameter(myParameter);
				exporter.setModel(this);
				exporter.export();
			}
		});
	}

	// ------------------------------------ Methoden fuer Ersatz-Model ---------------------------------------------

	/** @return die Anzahl der Spalten */
	@Override
	public int getColumnCount() {
		return myColumns.length;
	}

	/** @return die Anzahl der Zeilen */
	@Override
	public int getRowCount() {
		return myOriginalModel.getRowCount();
	}

	/** @return Spaltenindex zu Spaltennamen */
	@Override
	public int findColumn(String columnName) {
		return ColumnDescs.findColumnIndexByName(myCds, columnName);
	}

	/** @return die formatierten Spaltenueberschriften */
	@Override
	public String getColumnHeader(int index) {
		return myColumnHeader[index];
	}

	/** @return die Spaltenbeschreibung */
	@Override
	public AbstractColumnDesc getColumnDesc(int index) {
		return myCds[index];
	}

	/**
	 * rewind the model
	 * @throws IOException
	 */
	@Override
	public void rewind(Cancellable cancellable) throws IOException {
		myModel.rewind(cancellable);
	}

	/** @return have more rows */
	@Override
	public boolean hasMore() {
		return myModel.hasMore();
	}

	/** @return true=der Zeiger wurde verschoben */
	@Override
	public boolean next() {
		return myModel.next(false);
	}

	/** @return der formatierte String-Wert */
	@Override
	public String getValueAt(int columnIndex) {
		return getValueNormal(columnIndex, myFormat);
	}

	/**
	 * Retrieve the foreGroundColor of the current Value (to use in the exporter)
	 *
	 * @return foreGroundColor (or <tt>null</tt> for default)
	 */
	@Override
	public Color getForeGround() {
		return myForeground;
	}

	/**
	 * Retrieve the backgroundColor of the current Value (to use in the exporter)
	 *
	 * @return backgroundColor (or <tt>null</tt> for default)
	 */
	@Override
	public Color getBackGround() {
		return myBackground;
	}

	/**
	 * Retrieve the alignment of the current Value (to use in the exporter)
	 *
	 * @return alignment
	 */
	@Override
	public int getAlignment() {
		return myAlignment;
	}

	@Override
	public String getDataFormat()
	{
		return myDataFormat;
	}

	/**
	 * @return value (in orignial type) from the i-th. column the original value
	 */
	@Override
	public Object getOriginalValue(int columnIndex) {
		return myModel.getValueAt(myColumns[columnIndex]);
	}

	/**
	 * return if the column type is a numeric one
	 *
	 * @return boolean numeric (true) or not (false)
	 */
	@Override
	public boolean isNumber(int columnIndex) {
		//for export-usage, to prevent any possible NPE we check rendertype for an rendered component
		return super.isNumber(columnIndex) || getValDisplay(columnIndex) == 2 && myRenderer[columnIndex] != null && myRenderer[columnIndex].isNumber();
	}

	/**
	 * @param index column-index
	 * @param type value-type
	 * @return formated string
	 */
	private String getValueNormal(int index, int type) {
		final AbstractColumnDesc cd = myCds[index];
		Object value = myModel.getValueAt(myColumns[index]);

		// Colours are reset per cell, so a cell without a renderer never inherits the previous
		// cell's colours.
		this.myForeground = null;
		this.myBackground = null;

		//Renderer gesetzt
		if (myValDisplay[index] == 2) {
			final int row = myModel.getCurrentRow();

			if (myTable != null) {
				//Renderer aus der eigentlichen View (via JTable)
				XcnfRenderer renderer = (XcnfRenderer) myTable.getDefaultRenderer(Boolean.class);
				Component rendererComp = renderer.getColouredComponent(myModel, value, row, myColumns[index]);

				//Farben ueernehmen
				changeColoursToComponentColors(rendererComp);
				changeAlignment(rendererComp, myColumns[index]);
			}

			//Renderer vorhanden
			final ExportRenderer currentRenderer = myRenderer[index];
			if (currentRenderer != null) {
				String string = currentRenderer.renderString(myModel, value, myColumns[index]);

				myBackground = currentRenderer.getBackground(myModel, value, myColumns[index]);
				myForeground = currentRenderer.getForeground(myModel, value, myColumns[index]);

				int alignment = currentRenderer.getAlignment(myModel, value, myColumns[index]);
				// -1 from a renderer keeps the alignment already set, for example from the table.
				if (alignment != -1)
					this.myAlignment = alignment;

				myDataFormat = currentRenderer.getDataFormat(myModel, value, myColumns[index], false);

				return Utilities.stringToCsv(string);
			} else {
				//kein Exportrenderer gesetzt, aber ein Renderer in der View
				myDataFormat = null;
				final CellRenderer cellRenderer = cd.getRenderer();
				if (cellRenderer != null) {
					//Farben aus DataModel extrahieren
					if (cellRenderer instanceof XColourRenderer colourRenderer) {
						changeColors(colourRenderer, row);
					}

					String stringRenderer = cellRenderer.getText(myModel, value, row, myColumns[index]);
					return Utilities.stringToCsv(stringRenderer);
				}
			}
		} else if ((cd instanceof AbstractColumnDescDecimal) || (cd instanceof ColumnDescDouble)) {
			// Decimal and double columns are aligned with value 2 even when not rendered;
			// myAlignment is not reset otherwise, so other columns keep the last value.
			this.myAlignment = 2;
		}

		//Anzeige von Checkboxen in der eigentlichen View
		if (cd instanceof ColumnDescBoolean) {
			// Boolean columns export as "1" or "0", with null treated as "0".
			if (value == null)
				return "0";
			if (value instanceof Boolean booleanValue)
				return booleanValue ? "1" : "0";
		}

		// The type switch applies only to String values: 1 formats, 2 gives the CSV form, 3 the
		// raw text.
		if (value instanceof String)
			switch (type) {
				case 1:
					return cd.formatValue(value);
				case 2:
					return cd.csvValue(value);
				case 3:
					return value.toString();
				default:
					return cd.formatValue(value);
			}

		// Cross values are unwrapped before formatting.
		if (value instanceof CrossValue crossValue)
			value = crossValue.getValue(true);

		return cd.formatValue(value);
	}

	private void changeColors(XColourRenderer rdr, int index)
	{
		// A missing or non-Integer colour value counts as 0 for both foreground and background.
		Object oc = ViewModels.getValueAtQuietly(myModel, index, rdr.getForegroundColumnName(), Integer.class);
		int c = 0;
		if (	oc instanceof Integer )
			c = (Integer) oc;

		//find the foreground-colour
		this.myForeground = XColourUtils.getColor(c);

		oc = ViewModels.getValueAtQuietly(myModel, index, rdr.getBackgroundColumnName(), Integer.class);
		if (	oc instanceof Integer )
			c = (Integer) oc;
		else
			c = 0;

		//find the background-colour
		this.myBackground = XColourUtils.getColor(c);
	}

	private void changeColoursToComponentColors(Component comp)
	{
		this.myBackground = comp.getBackground();
		this.myForeground = comp.getForeground();
	}

	private void changeAlignment(Component comp, int column) {
		int alignment = comp instanceof JLabel label ? label.getHorizontalAlignment() : myModel.getAlignment(column);
		myAlignment = ColumnDescs.alignToXcnf(alignment);
	}

	/** @return index of first {@code true} element */
	private static int findFirstTrueIndex(boolean[] field) {
		for (int k = 0; k < field.length; ++k)
			if (field[k])
				return k;

		return -1;
	}

	/** @return index of the first column with the rw flag, or -1 */
	int getRw() {
		return findFirstTrueIndex(myRw);
	}

	/** @return index of the first column with the hw flag, or -1 */
	int getHw() {
		return findFirstTrueIndex(myHw);
	}

	/** @return index of the first column with the ll flag, or -1 */
	int getLl() {
		return findFirstTrueIndex(myLl);
	}

	/** @return an array with the key columns (empty if there are none) */
	int[] getKey() {
		int k;

		int count = 0;
		// The loop bound uses myLl, which always has the same length as myKey since both are
		// created together.
		for (k = 0; k < myLl.length; ++k)
			if (myKey[k])
				++count;

		final int[] result = new int[count];
		count = 0;
		for (k = 0; k < myLl.length; ++k)
			if (myKey[k])
				result[count++] = k;

		return result;
	}

	/** target dataModel used for export as xcnf or xcnf multi-file */
	void setDstModel(ViewModel dstModel) {
		myDstModel = dstModel;
	}

	/**
	 * @param xml export parameters as xml-String
	 */
	void setXml(String xml) {
		myXmlString = xml;
	}

	void setMaxRows(int maxRows) {
		myMaxRows = maxRows;
	}

	static final class IllegalConfigurationRenderer implements ExportRenderer {
		private final Exception illegalRendererConfiguration;

		IllegalConfigurationRenderer(Exception illegalRendererConfiguration) {
			this.illegalRendererConfiguration = illegalRendererConfiguration;
		}

		@Override
		public void setConfigurationString(String parameter) {
			/* intentional NOP */
		}

		@Override
		public boolean isNumber() {
			return false;
		}

		@Override
		public int getAlignment(SequentialViewModel vm, Object theValue, int column) {
			return 0;
		}

		@Override
		public String getDataFormat(SequentialViewModel vm,Object value, int column, boolean terminal)
		{
			return null;
		}
		
		@Override
		public Color getBackground(SequentialViewModel vm,Object value, int column) {
			return XColourUtils.getColor(42);
		}

		@Override
		public Color getForeground(SequentialViewModel vm, Object value, int column) {
			return XColourUtils.getColor(54);
		}

		@Override
		public String renderString(SequentialViewModel vm, Object theValue, int column) {
			return illegalRendererConfiguration.getMessage();
		}
	}
}
