package xcnf.core.view.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.util.DocumentViewer;
import xcnf.core.view.panel.ViewPanel;

/**
 * Entry points of the Excel export of a view panel.
 */
public final class Exports {

	private Exports() {
	}

	/**
	 * Presents the export dialog for the panel's model; the user chooses type, columns, layout and
	 * file there, so the sheet is named by the export itself.
	 */
	public static void excel(final ViewPanel viewPanel, final String sheetName) {
		final ExportDialog dialog = new ExportDialog(viewPanel, viewPanel.getViewModel(), viewPanel.getViewContext());
		// The dialog is disposed once setVisible returns.
		dialog.setVisible(true);
		dialog.dispose();
	}

	/**
	 * Exports the panel's rows without a dialog, with the columns and parameters of the given
	 * export profile and layout, into a temporary XLSX file that is then opened.
	 */
	public static void directExcel(final ViewContext ctx, final ViewPanel viewPanel, final String profile, final int layout) throws IOException, UserErrorException {
		// The view name prefixes the temporary file. The file is kept so the viewer can open it.
		final Path path = Files.createTempFile(viewPanel.getViewName(), ".xlsx");
		final Exporter exporter = new Exporter(path);
		exporter.setViewName(viewPanel.getViewName());
		exporter.setProfile(profile);
		exporter.setLayoutNr(layout);
		exporter.setM(viewPanel.getViewModel());
		// The format is fixed to XLSX to match the file suffix.
		exporter.setFormat(7, ExportDialog.GenericExportType.XLSX);
		exporter.export(viewPanel.getViewName());
		// Opens the file, or asks to save it when it cannot be shown.
		DocumentViewer.showDocumentOrAskToSaveOnFailure(path.toFile());
	}
}
