/*
 * Loads an export definition for a table and profile. readXmlFormat fills the export parameters
 * and a column map model; the getters return null until it has run.
 */
package xcnf.core.view.export;

import com.google.common.base.Strings;

import java.io.IOException;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

public final class ExportFormatReader {
	
	/**
	 * Exportparameter der Definition.
	 */
	private ViewModel expParameter;
	
	/**
	 * Export-Spaltendef für einzelne Spalten der Tabelle.
	 */
	private ViewModel exportMap;
	
	public void readXmlFormat(String tabelle, int profileNr, String profile, ViewContext context)
			throws IOException, UserErrorException {
		//Exportdefinition lesen
		ExportParameter expPar = new ExportParameter(tabelle, context);
		expPar.setProfileNr(profileNr);
		// The parameters are loaded for the given profile; the result must have at least a row 0,
		// which is read below.
		expParameter = expPar.loadParameter(profile, null, null, false);

		exportMap = ViewModelGenerators.generateViewModel(context, "XCNF_EXPORT_MAP", true);
		ViewModel master = ViewModelGenerators.generateViewModel(context, tabelle, true);

		// A missing column map is treated as an empty string, so the map model is filled against
		// the table's own view model without any XML entries.
		String xml = ViewModels.getValueAt(expParameter, 0, "CSV_COLUMN_MAP", String.class);
		ColumnMapEditor.setXmlValueOnModel(exportMap, master, Strings.nullToEmpty(xml));
	}

	public ViewModel getExpParameter() {
		return expParameter;
	}

	public ViewModel getExportMap() {
		return exportMap;
	}

}
