package xcnf.core.view.export;

import java.sql.SQLException;

import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.updater.ConfigurableUpdaterAdapter;
import xcnf.core.view.updater.UpdaterException;

/**
 * Uebernimmt eine Aenderung von PROFILE_NAME in bestehenden Zeilen der Sicht in die
 * zugehoerigen Eintraege von xcnf_zt_ee.
 */
public final class EeUpdater extends ConfigurableUpdaterAdapter {

	@Override
	public void updateBeforeStore(ViewModel model) throws UpdaterException {

		try {
			int rowCount = model.getRowCount();
			// PROFILE_NAME must exist in the view; new rows are skipped because no earlier entries
			// exist for them.
			int columnProfileName = model.findColumn("PROFILE_NAME");

			for (int i = 0; i < rowCount; i++) {
				if (!model.isNew(i) && model.isModified(i, columnProfileName)) {
					updateDetail(model, i);
				}
			}
		} catch (SQLException exc) {
			throw new UpdaterException(exc);
		}
	}

	/**
	 * Setzt den neuen Profilnamen in den Eintraegen des bisherigen Profils
	 */
	private static void updateDetail(ViewModel model, int row) throws SQLException {
		// Werte bestimmen
		Object viewName = ViewModels.getValueAt(model, row, "VIEW_NAME");
		Object profileName = ViewModels.getValueAt(model, row, "PROFILE_NAME");
		Object profileKey = ViewModels.getValueAt(model, row, "PROFILE_KEY");
		Object benutzerNr = ViewModels.getValueAt(model, row, "ERZ_BENUTZER_NR");
		// Statement ausfuehren
		final String cmd = "update xcnf_zt_ee set profile_name=?"
				+ " where view_name=? and profile_name=? and erz_benutzer_nr=?";

		SqlExecutor.executeCmd(model.getViewContext(), cmd, profileName, viewName,
				profileKey, benutzerNr);
	}
}
