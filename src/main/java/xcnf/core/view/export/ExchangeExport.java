/*
 * Writes each view of an exchange definition to its own file in one directory. The exchange spec
 * and view list are loaded first, then the target directory is chosen; no views or no chosen
 * directory ends the run quietly. For each view a headless view panel is built with its where
 * term, without a selection panel, and with all select options turned off. All its rows are
 * selected and fed through ExportDialog to get the export table and column order. Exporter then
 * writes the file. viewNames, myFileName and myWhereTerm are parallel arrays indexed the same way.
 */
package xcnf.core.view.export;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTable;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.JTables;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.importer.Exchange;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

public final class ExchangeExport extends Exchange {

	public ExchangeExport(ViewContext context, String exchangeName, Component locator) {
		super(context, exchangeName, locator);
	}

	public void doExport()
			throws IOException, UserErrorException {
		// The spec must be loaded before the views and the directory, since they rely on the
		// fields it fills.
		loadExchangeSpec();
		loadExchangeViews();

		// no views
		if (viewNames.length == 0) {
			return;
		}

		initDirectoryPath();
		// No directory chosen: the export is skipped.
		if (directoryPath == null) {
			return;
		}

		// Sichergehen dass der Zielordner existiert
		Files.createDirectories(Path.of(directoryPath));

		// Alle ExportViews durchlaufen
		for (int i = 0; i < viewNames.length; i++) {
			exportView(i);
		}
	}

	private void exportView(int index) throws IOException, UserErrorException {
		// Exporter fuer die Zieldatei einrichten
		Exporter exp = new Exporter(Path.of(directoryPath, myFileName[index] + "." + exportFileExtension));
		// Every view uses the same layout number and profile from the exchange spec.
		int layoutNr = myProfileNr;
		String profile = myProfileName;
		exp.setLayoutNr(layoutNr);
		exp.setViewName(viewNames[index]);
		exp.setProfile(profile);
		exp.setFormat(myExportFormat);

		ViewPanelGenerator<?> vpg = ViewPanelGenerator.generator(context);
		vpg.viewName(viewNames[index]);

		// Wherebedingungen setzen
		if(myWhereTerm[index] != null) {
			vpg.andWhere(myWhereTerm[index]);
		}

		// Removing the selection panel and the select-first option lets the panel load without
		// user input.
		vpg.viewModifier((context,vd)-> {
				vd.setSelPanelType(null);
				vd.setSelPanelParams(null);
				vd.setSelectFirst(false);
		});
		vpg.columnModifier(ColumnDescModifiers.disableAllSelectEnabled());

		// Nun kompletten Export erzeugen
		ViewPanel viewPanel = vpg.generateViewPanel();
		viewPanel.init();
		// Selecting every row matters if the export dialog exports only selected rows; a panel
		// without a JTable is left as is.
		viewPanel.getOptionalJTable().ifPresent(JTable::selectAll);

		// Exportdialog über nacktes Panel füllen
		ExportDialog exportDialog = new ExportDialog(viewPanel, viewPanel.getViewModel(), myProfileNr, myProfileName, context);

		// daten übertragen
		JTable exportTable = exportDialog.getExportTable();
		// The export table's model is passed with its view-to-model column mapping, so the file
		// follows the dialog's column order.
		exp.setModel((ViewModel) exportTable.getModel(), JTables.mapColumnsToModelColumnsOf(exportTable));

		// Export durchführen
		exp.export();
	}

}
