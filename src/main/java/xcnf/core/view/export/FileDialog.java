/*
 * Extends the Swing file chooser into a base for open and save dialogs that add the chosen
 * filter's suffix to file names and remember the last used folder in the context variable
 * USER_DIR. Callers first install filters with setDefaultChoosableFileFilters or
 * setCnfChoosableFileFilters. They then call getFilePath, getFilePaths or getImportFilePath, which
 * show the dialog over the main frame and return absolute paths, or null when it is not approved.
 * Each shared static ExtensionFileFilter pairs a label, a suffix and an int type code, and getType
 * reads that code back from a chosen filter.
 */
package xcnf.core.view.export;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.VariableManager;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Loggers;

public abstract class FileDialog extends JFileChooser {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(FileDialog.class);
	// -----------------------------------------------------------------------------

	static final int ALL = 0;
	/**
	 * These codes and ALL above are the type codes carried by the shared filters and returned by
	 * getType. The value -1 is left for filters that are not ExtensionFileFilter, such as Swing's
	 * accept-all filter.
	 */
	static final int TEXT = 1;
	static final int CSV = 2;
	static final int XLSX = 8;
	static final int UBA = 10;
	static final int FIBS = 11;
	static final int PDF = 16;
	static final int XML = 64;
	static final int XCNF = 100;
	static final int GIS = 101;
	static final int JPEG = 200;
	static final int GIF = 201;
	static final int SQL = 202;
	static final int PNG = 203;
	static final int XDE = 300;
	static final int JAR = 400;

	static final int JSON = 500;

	public static final String ALL_EXTENSION = "*";

	/**
	 * Suffixes include the leading dot because adjustFileExtension appends them as they are and
	 * ExtensionFileFilter.accept matches them with endsWith. TEXT and UBA share .txt.
	 */
	public static final String TEXT_EXTENSION = ".txt";

	public static final String CSV_EXTENSION = ".csv";

	public static final String XML_EXTENSION = ".xml";

	public static final String PDF_EXTENSION = ".pdf";

	public static final String UBA_EXTENSION = ".txt";

	public static final String XLSX_EXTENSION = ".xlsx";

	public static final String FIBS_EXTENSION = ".fibs";

	public static final String JPEG_EXTENSION = ".jpg";

	public static final String GIF_EXTENSION = ".gif";

	public static final String SQL_EXTENSION = ".sql";

	public static final String XDE_EXTENSION = ".xde";

	public static final String ZIP_EXTENSION = ".zip";

	public static final String JAR_EXTENSION = ".jar";

	public static final String PNG_EXTENSION = ".png";

	public static final String JSON_EXTENSION = ".json";

	/**
	 * Descriptions appear as entries in the chooser's filter list, and each one embeds its suffix.
	 */
	private static final String ALL_DESCRIPTION = "Alle Dateien (" + ALL_EXTENSION + ")";

	private static final String TEXT_DESCRIPTION = "Text (Tabs getrennt) (*" + TEXT_EXTENSION + ")";

	private static final String CSV_DESCRIPTION = "CSV (Trennzeichen getrennt) (*" + CSV_EXTENSION + ")";

	private static final String XML_DESCRIPTION = "XML (Extensible Markup Language) (*" + XML_EXTENSION + ")";

	private static final String PDF_DESCRIPTION = "PDF (Portable Document Format) (*" + PDF_EXTENSION + ")";

	private static final String UBA_DESCRIPTION = "Text (UBA Format) (*" + UBA_EXTENSION + ")";

	private static final String XLSX_DESCRIPTION = "Excel (xlsx) (*" + XLSX_EXTENSION + ")";

	private static final String FIBS_DESCRIPTION = "CSV (Trennzeichen getrennt) (*" + FIBS_EXTENSION + ")";

	private static final String JPEG_DESCRIPTION = "JPEG (*" + JPEG_EXTENSION + ")";

	private static final String GIF_DESCRIPTION = "GIF (*" + GIF_EXTENSION + ")";

	private static final String SQL_DESCRIPTION = "SQL (*" + SQL_EXTENSION + ")";

	private static final String XDE_DESCRIPTION = "XDE (XCNF-Data-Exchange) (*" + XDE_EXTENSION + ")";

	private static final String ZIP_DESCRIPTION = "Zip (*" + ZIP_EXTENSION + ")";

	private static final String JAR_DESCRIPTION = "Jar (*" + JAR_EXTENSION + ")";

	private static final String PNG_DESCRIPTION = "PNG (*." + PNG_EXTENSION + ")";

	private static final String JSON_DESCRIPTION = "JSON (*." + JSON_EXTENSION + ")";

	/**
	 * Every dialog adds these same filter objects, so comparisons work by identity: the check in
	 * addChoosableFileFilter uses ==, and distinct() in setDefaultChoosableFileFilters falls back
	 * to Object.equals because ExtensionFileFilter does not override equals.
	 */
	public static final ExtensionFileFilter ALL_FILE_FILTER = new ExtensionFileFilter(ALL_DESCRIPTION, ALL_EXTENSION,
			ALL);

	public static final ExtensionFileFilter TEXT_FILE_FILTER = new ExtensionFileFilter(TEXT_DESCRIPTION, TEXT_EXTENSION,
			TEXT);

	public static final ExtensionFileFilter CSV_FILE_FILTER = new ExtensionFileFilter(CSV_DESCRIPTION, CSV_EXTENSION,
			CSV);

	public static final ExtensionFileFilter XML_FILE_FILTER = new ExtensionFileFilter(XML_DESCRIPTION, XML_EXTENSION,
			XML);

	public static final ExtensionFileFilter PDF_FILE_FILTER = new ExtensionFileFilter(PDF_DESCRIPTION, PDF_EXTENSION,
			PDF);

	public static final ExtensionFileFilter UBA_FILE_FILTER = new ExtensionFileFilter(UBA_DESCRIPTION, UBA_EXTENSION,
			UBA);

	public static final ExtensionFileFilter XLSX_FILE_FILTER = new ExtensionFileFilter(XLSX_DESCRIPTION,
			XLSX_EXTENSION, XLSX);

	public static final ExtensionFileFilter FIBS_FILE_FILTER = new ExtensionFileFilter(FIBS_DESCRIPTION,
			FIBS_EXTENSION, FIBS);

	public static final ExtensionFileFilter JPEG_FILE_FILTER = new ExtensionFileFilter(JPEG_DESCRIPTION,
			JPEG_EXTENSION, JPEG);

	public static final ExtensionFileFilter GIF_FILE_FILTER = new ExtensionFileFilter(GIF_DESCRIPTION, GIF_EXTENSION,
			GIF);

	public static final ExtensionFileFilter SQL_FILE_FILTER = new ExtensionFileFilter(SQL_DESCRIPTION, SQL_EXTENSION,
			SQL);

	public static final ExtensionFileFilter XDE_FILE_FILTER = new ExtensionFileFilter(XDE_DESCRIPTION, XDE_EXTENSION,
			XDE);

	public static final ExtensionFileFilter ZIP_FILE_FILTER = new ExtensionFileFilter(ZIP_DESCRIPTION, ZIP_EXTENSION,
			XDE);

	public static final ExtensionFileFilter JAR_FILE_FILTER = new ExtensionFileFilter(JAR_DESCRIPTION, JAR_EXTENSION,
			JAR);

	public static final ExtensionFileFilter PNG_FILE_FILTER = new ExtensionFileFilter(PNG_DESCRIPTION, PNG_EXTENSION,
			PNG);

	public static final ExtensionFileFilter JSON_FILE_FILTER = new ExtensionFileFilter(JSON_DESCRIPTION, JSON_EXTENSION,
			JSON);

	// -----------------------------------------------------------------------------

	private final ViewContext context;

	/**
	 * Grows the dialog to at least half the main frame's width and height, keeping the chooser's
	 * own preferred size where that is larger. For example, a 1600x900 frame and a 500x400 chooser
	 * give 800x450. Without a main frame the context is still stored and the default size is kept.
	 */
	FileDialog(final ViewContext ctx) {
		this.context = ctx;
		final var mainFrame = Global.getMainFrame();
		if (mainFrame == null)
			return;
		var height = mainFrame.getSize().height / 2;
		var width = mainFrame.getSize().width / 2;
		final var preferredSize = getPreferredSize();
		height = preferredSize.height > height ? preferredSize.height : height;
		width = preferredSize.width > width ? preferredSize.width : width;
		setPreferredSize(new Dimension(width, height));
	}

	/**
	 * Final, so the preferred-size calls made from the constructor cannot reach a subclass
	 * override before that subclass is initialised.
	 */
	@Override
	public final Dimension getPreferredSize() { return super.getPreferredSize(); }
	@Override
	public final void setPreferredSize(final Dimension preferredSize) { super.setPreferredSize(preferredSize); }

	// -----------------------------------------------------------------------------

	void setDefaultChoosableFileFilters() {
		// Removes Swing's accept-all entry so that only the filters of the enabled export types
		// are offered, each added once, and the first of them becomes current. At least one type
		// must be enabled, because index 0 of an empty filter array throws.
		removeChoosableFileFilter(getAcceptAllFileFilter());
		Arrays.stream(ExportDialog.GenericExportType.enabledValues()).map(ExportDialog.GenericExportType::getExtensionFilter)
				.distinct().forEach(this::addChoosableFileFilter);
		setFileFilter(getChoosableFileFilters()[0]);
	}

	/**
	 * Offers only the filters named in a whitespace-separated list of xlsx, csv, txt and xml, and
	 * skips other tokens. The first token alone picks the initial filter. "csv xlsx" adds CSV then
	 * XLSX and starts on CSV. "pdf csv" adds only CSV but leaves the initial filter at XLSX,
	 * because count is already 1 when csv is read. An empty list adds nothing and selects XLSX.
	 */
	void setCnfChoosableFileFilters(final String fileFilter) {
		removeChoosableFileFilter(getAcceptAllFileFilter());
		var count = 0;
		var initFilter = XLSX_FILE_FILTER;
		final var tokenizer = new StringTokenizer(fileFilter);
		while (tokenizer.hasMoreTokens()) {
			switch (tokenizer.nextToken()) {
			case "xlsx":
				addChoosableFileFilter(XLSX_FILE_FILTER);
				if (count == 0)
					initFilter = XLSX_FILE_FILTER;
				break;
			case "csv":
				addChoosableFileFilter(CSV_FILE_FILTER);
				if (count == 0)
					initFilter = CSV_FILE_FILTER;
				break;
			case "txt":
				addChoosableFileFilter(TEXT_FILE_FILTER);
				if (count == 0)
					initFilter = TEXT_FILE_FILTER;
				break;
			case "xml":
				addChoosableFileFilter(XML_FILE_FILTER);
				if (count == 0)
					initFilter = XML_FILE_FILTER;
				break;
			}
			++count;
		}
		setFileFilter(initFilter);
	}

	@Override
	public void addChoosableFileFilter(final FileFilter filter) {
		// Swaps the shared ALL_FILE_FILTER for Swing's own accept-all filter, which matches every
		// file. The recursive call passes that Swing filter, which is not ALL_FILE_FILTER, so it
		// ends in the super call.
		if (filter == ALL_FILE_FILTER)
			addChoosableFileFilter(getAcceptAllFileFilter());
		else
			super.addChoosableFileFilter(filter);
	}

	@Override
	public File getSelectedFile() {
		// A name typed without a folder has no parent, so it is resolved against the current
		// directory. For example, "out.csv" while showing /data becomes /data/out.csv.
		var selectedFile = super.getSelectedFile();
		if (selectedFile != null)
			if (selectedFile.getParent() == null)
				selectedFile = new File(getCurrentDirectory(), selectedFile.getName());
		return selectedFile;
	}

	@Override
	public void setSelectedFile(final File file) {
		// A preselected file gets the current filter's suffix appended. With the CSV filter, a
		// proposed file named report is preselected as report.csv.
		super.setSelectedFile(adjustFileExtension(file, getFileFilter()));
	}

	public String getFilePath() {
		// USER_DIR serves as the start folder only if it names an existing directory. Otherwise
		// null is passed and the chooser keeps its current folder.
		final var exportDir = ViewContexts.getVariableValueFor(context, "USER_DIR");
		Path selectedFile = getFilePath(
				exportDir == null || !Files.isDirectory(Path.of(exportDir)) ? null : Path.of(exportDir));
		if (selectedFile == null)
			return null;
		final var exportDirFile =  this.getCurrentDirectory();
		// Picks the folder to remember. It is the selected directory itself when only directories
		// can be picked, and otherwise the folder the dialog was showing at approval.
		String exportDirName =
				(this.getFileSelectionMode() == FileDialog.DIRECTORIES_ONLY && Files.isDirectory(selectedFile))
						? selectedFile.toAbsolutePath().toString()
						: exportDirFile.getAbsolutePath();
		// A missing variable is created before its value is set. If creation fails, exportDirName
		// becomes exportDir, which is null here, so the equality check below holds and nothing is
		// written.
		if (exportDir == null)
			try {
				context.getInstance(VariableManager.class).createVariable("USER_DIR");
			} catch (final SQLException exc) {
				logger.debug("exportDirName set to null", exc);
				exportDirName = exportDir;
			}
		// Writes USER_DIR only when the folder has changed. A failed write is logged and ignored,
		// and the path is still returned.
		if (!Objects.equals(exportDir, exportDirName))
			try {
				context.getInstance(VariableManager.class).setValue("USER_DIR", exportDirName);
			} catch (final SQLException ignored) { Loggers.logIgnoredThrowable(logger, ignored); }

		return selectedFile.toAbsolutePath().toString();
	}

	public final Path getFilePath(final Path proposedExportPath) {
		// An existing, readable directory becomes the start folder. Any other path, whether it
		// exists or not, is preselected as a file and gets the current filter's suffix through
		// setSelectedFile.
		if (proposedExportPath != null)
			if (Files.exists(proposedExportPath) && Files.isReadable(proposedExportPath)
					&& Files.isDirectory(proposedExportPath))
				this.setCurrentDirectory(proposedExportPath.toFile());
			else
				this.setSelectedFile(proposedExportPath.toFile());

		// The dialog type set by the subclass constructor decides between the save and open
		// variants. Both block until the dialog closes and use the main frame as parent, which may
		// be null.
		final var option = this.getDialogType() == SAVE_DIALOG
				? this.showSaveDialog(Global.getMainFrame())
				: this.showOpenDialog(Global.getMainFrame());

		// Cancel, closing the dialog and errors all give null.
		if (option != JFileChooser.APPROVE_OPTION)
			return null;

		// The suffix is adjusted again with the filter chosen at approval, so switching filters in
		// the dialog changes the result: typing data and choosing XML returns data.xml.
		final File selectedFile = this.adjustFileExtension(this.getSelectedFile(), this.getFileFilter());
		return selectedFile == null ? null : selectedFile.toPath();
	}

	/**
	 * Shows the open variant regardless of the dialog type and returns every selected file as an
	 * absolute path, or null when the dialog is not approved.
	 */
	public String[] getFilePaths() {
		if (showOpenDialog(Global.getMainFrame()) != APPROVE_OPTION)
			return null;
		return getSelectedFilePaths();
	}

	public String[] getSelectedFilePaths() {
		final var selectedFile = getSelectedFiles();
		final var result = new String[selectedFile.length];
		for (var i = 0; i < result.length; i++)
			result[i] = selectedFile[i].getAbsolutePath();
		return result;
	}

	/**
	 * @return Pfad oder <code>null</code>, wenn nicht bestätigt wurde
	 */
	public String getImportFilePath() {
		// Delegates to getFilePath, so an import also updates USER_DIR.
		return getFilePath();
	}

	// -----------------------------------------------------------------------------

	private File adjustFileExtension(final File file, final FileFilter fileFilter) {
		// Appends the filter's suffix unless the name already ends with it. The check is
		// case-sensitive, so REPORT.CSV becomes REPORT.CSV.csv. A null file, or a current filter
		// that is not an ExtensionFileFilter such as Swing's accept-all filter, leaves the file
		// unchanged.
		File selectedFile = file;
		if (this.getFileFilter() instanceof ExtensionFileFilter && selectedFile != null) {
			final ExtensionFileFilter eff = (ExtensionFileFilter) fileFilter;
			String name = selectedFile.getName();
			if (!name.endsWith(eff.getExtension())) {
				name += eff.getExtension();
				selectedFile = new File(selectedFile.getParentFile(), name);
			}
		}
		return selectedFile;
	}

	static int getType(final javax.swing.filechooser.FileFilter fileFilter) {

		// Swing's accept-all filter and any other filter that is not an ExtensionFileFilter give
		// -1.
		return fileFilter instanceof ExtensionFileFilter ? ((ExtensionFileFilter) fileFilter).getType() : -1;
	}

	// =============================================================================

	public static final class ExtensionFileFilter extends javax.swing.filechooser.FileFilter {

		private final String description;
		private final String extension;
		private final int type;

		ExtensionFileFilter(final String description, final String extension, final int type) {
			this.description = description;
			this.extension = extension;
			this.type = type;
		}

		@Override
		public boolean accept(final File file) {
			// Directories always pass so that the user can navigate. Files pass only when their
			// name ends with the suffix, compared case-sensitively.
			return file != null && (file.isDirectory() || file.getName().endsWith(getExtension()));
		}

		@Override
		public final String getDescription() {
			return this.description;
		}

		public final String getExtension() {
			return this.extension;
		}

		final int getType() { return this.type; }

	}

}
