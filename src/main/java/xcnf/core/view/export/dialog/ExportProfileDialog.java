/*
 * Shows the stored export parameter profiles for one view in a dialog and returns the one the user
 * picks. Before opening, it narrows the dialog's query to the given view, the 'exp' context and
 * two profile numbers, and it preselects the row that matches the current profile name and number.
 * It returns null when the dialog is cancelled or no row is selected.
 */
package xcnf.core.view.export.dialog;

import java.awt.Window;
import java.util.Objects;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.dialog.XViewDialog;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.utils.LinearSearch;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

public final class ExportProfileDialog {

	private ExportProfileDialog() {
	}

	/**
	 * Returns null on cancel or an empty selection; otherwise returns the NAME and PROFILE_NR of
	 * the selected row.
	 */
	public static ProfileSelection selectProfile(ViewContext ctx,
			Window owner, String exportedViewName, String myProfileName,
			int myProfileNr) {
		ViewDescModifier modifier = (viewContext, viewDesc) -> {
			// Appends with " and " when the query already has a WHERE clause and with " where "
			// otherwise.
			String whereTerm = viewDesc.isContainsWhere() ? " and " : " where ";
			// The exportProfile variable defaults to "0" when it is not set.
			String exportProfile = Objects.toString(
					ViewContexts.getVariableValueFor(ctx, "exportProfile"), "0");
			String layoutProfile = ViewContexts.getLayoutProfileFor(ctx);
			// view name is embedded in an SQL string literal
			String quotedViewName = String.valueOf(exportedViewName).replace("'", "''");
			// In the existing-WHERE branch, the profile number filter is only added when the
			// system type is not GEQUA; the other branch always adds it.
			String profile = XCNFSettings.getInstance().getSystemType() != Global.SystemType.GEQUA ? " and p.profile_nr in ("
					+ layoutProfile
					+ ","
					+ exportProfile
					+ ") "
					: "";

			if (viewDesc.isContainsWhere())
				viewDesc.setQuery(viewDesc.getQuery() + whereTerm
						+ "p.view_name='" + quotedViewName
						+ "' and p.context='exp'" + profile);
			else {
				viewDesc.setQuery(viewDesc.getQuery() + whereTerm
						+ "profile_nr in (" + layoutProfile + ","
						+ exportProfile + ") and view_name = '"
						+ quotedViewName + "' and context = 'exp'");
				// Recorded so that a later modification appends with "and".
				viewDesc.setContainsWhere(true);
			}
			viewDesc.setSelPanelType(SimpleFilterPanel.class.getName());
			viewDesc.setSelPanelParams("USR_NAME 1");
		};
		XViewDialog xViewDialog = XViewDialogs.getDialog(
				new XViewDialogs.XViewDialogBaseConfig(ctx, owner, owner,
						"XCNF_PARAMETER"), null, null, modifier, null, false);

		// The cancel button is removed, so closing the dialog or leaving no row selected is what
		// produces the null result.
		xViewDialog.removeCancel();

		ViewPanel viewPanel = xViewDialog.getViewPanel();
		ViewModel model = viewPanel.getViewModel();
		LinearSearch linearSearch = new LinearSearch(model);

		linearSearch.addValue(myProfileName, model.findColumn("NAME"));
		linearSearch.addValue(Integer.valueOf(myProfileNr), model.findColumn("PROFILE_NR"));

		// Preselects the row where NAME and PROFILE_NR both match the current profile.
		int row = linearSearch.findRow();

		ViewPanels.selectModelRowOf(viewPanel, row);
		xViewDialog.setVisible(true);
		xViewDialog.dispose();

		if (xViewDialog.isCancelled() || ViewPanels.isSelectionEmpty(viewPanel)) {
			return null;
		}

		int selectedModelRow = ViewPanels.selectedModelRowOf(viewPanel);
		ViewModel viewModel = viewPanel.getViewModel();
		String name = ViewModels.getValueAt(viewModel, selectedModelRow, "NAME", String.class);
		Integer profileNr = ViewModels.getValueAt(viewModel, selectedModelRow, "PROFILE_NR", Integer.class);

		return new ProfileSelection(name, profileNr);
	}

	public record ProfileSelection(String profileName, int profileNr) {
	}

}
