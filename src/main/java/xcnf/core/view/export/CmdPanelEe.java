/*
 * Provides the command buttons of an export-profile table: one action rebuilds the selected
 * profile's column rows in its "ZT" detail table, and, in dialog mode, further actions export the
 * source model as a cross table or as an xlsx file. Every action works on the profile in the row
 * currently selected in the owning view panel, read through small getters that re-query the
 * selection on each call. setUsrDialog must be called before init, because init reads the flag
 * once to decide which buttons exist. setSrcModel must be called before any action runs, since the
 * upgrade and both exports read mySrcModel.
 */
package xcnf.core.view.export;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.UserErrorException;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.AbstractColumnDescDecimal;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.utils.ModelUpgrader;
import xcnf.core.view.panel.ActionHandler;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.table.TableModels;

/**
 * command panel for export profiles
 */
public final class CmdPanelEe extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CmdPanelEe.class);

	/**
	 * Key columns that identify a detail row; doUpgrade passes all three, in declaration order, to
	 * ModelUpgrader as the key, and reads the first two from the selected profile row.
	 */
	private enum KeyColumn {
		VIEW_NAME("VIEW_NAME"),
		PROFILE_NAME("PROFILE_NAME"),
		COLUMN_NAME("COLUMN_NAME");
		private final String columnName;
		private KeyColumn(final String columnName) {
			this.columnName = columnName;
		}
		public String getColumnName() { return columnName; }
	}

	/**
	 * Read only in init, so changing it after init neither adds nor removes buttons.
	 */
	private boolean myUsrDialog;

	/**
	 * Model whose columns an export writes; each export gets a copy of it, and its column
	 * descriptions decide which new detail rows get an Excel type.
	 */
	private ViewModel mySrcModel;

	@ConfigurableConstructor
	public CmdPanelEe(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT
			) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	@Override
	public void init() {
		final ActionHandler actionHandler = getViewPanel().getActionHandler();
		final JPanel buttonPanel = new JPanel();
		// Each action is registered with the view panel's action handler under group 4 as well as
		// placed on a button; an IOException from the upgrade is reported through Global.err
		// instead of leaving the event handler.
		final Action anlegenAction = new AbstractAction("Spalten anlegen/aktualisieren") {
			private static final long serialVersionUID = 1L;
			@Override public void actionPerformed(final ActionEvent event) {
				try { getViewPanel().checkForSave(true);
					  doUpgrade();
				} catch (IOException failure) { Global.err(getViewContext(), "can't upgrade",failure); } } };
		final XJButton upgradeButton = new XJButton(anlegenAction);
		actionHandler.add(anlegenAction, 4);
		buttonPanel.add(upgradeButton);
		// The view, xlsx and cancel buttons exist only in dialog mode; otherwise the panel offers
		// just the upgrade.
		if ( myUsrDialog ) {
			final Action viewAction = new ViewAction();
			actionHandler.add(viewAction, 4);
			final XJButton xcnfButton = new XJButton(viewAction);
			buttonPanel.add(xcnfButton);
			final Action xlsxExcelAction = new XlsxAction();
			actionHandler.add(xlsxExcelAction, 4, ActionHandler.Access.EXPORTABLE);
			final XJButton excelXlsxButton = new XJButton(xlsxExcelAction);
			// Without export rights the action handler keeps the xlsx action disabled, and its
			// button is left out.
			if (getViewPanel().getViewModel().getViewDesc().hasExportRight()) {
				buttonPanel.add(excelXlsxButton);
			}
			final XJButton cancelButton = new XJButton();
			cancelButton.setText(Labels.cancelLabel());
			cancelButton.addActionListener(event -> doCancel());
			buttonPanel.add(cancelButton);
		}
		add(buttonPanel, BorderLayout.CENTER);
	}

	private void doUpgrade() throws IOException {
		doUpgrade(getViewPanel());
	}

	/**
	 * escapes a value for use inside an sql string literal
	 */
	private static String quoted(final Object value) {
		// Doubling each single quote keeps the value inside the literal, e.g. O'Neil becomes
		// O''Neil; a null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * copies selected profile into special zt table and updates new rows with default values
	 */
	private void doUpgrade(final ViewPanel viewPanel) throws IOException {
		// The selection is saved here and restored at the end, after saving the detail model.
		viewPanel.saveSelection();
		final int row = ViewPanels.selectedModelRowOf(viewPanel);
		// Without a selected row there is no profile to upgrade, so nothing happens.
		if (row == -1) { return; }
		final ViewModel viewModel = viewPanel.getViewModel();
		final Object viewName = ViewModels.getValueAt(viewModel, row, KeyColumn.VIEW_NAME.getColumnName());
		final Object profileName = ViewModels.getValueAt(viewModel, row, KeyColumn.PROFILE_NAME.getColumnName());
		final Object benutzer = ViewModels.getValueAt(viewModel, row, "ERZ_BENUTZER_NR");
		final ViewPanel detailViewPanel = viewPanel.getDetailPanel("ZT");
		ViewModel detailViewModel = detailViewPanel.getViewModel();
		// The detail model is reloaded for the current master rows, then replaced by its base
		// model, which the upgrade and the loop below work on.
		detailViewModel.setMasterRows();
		detailViewModel.refresh();
		detailViewModel =  detailViewModel.getBaseModel();
		// The query yields one key triple per wanted row: every column of the view from
		// xcnf_column, plus the profile's stored columns whose names start with $, the prefix
		// CopyColumn and ConstantColumn use. For view V and profile P, a view column A and a
		// stored $C_A give (V,P,A) and (V,P,$C_A).
		final String query =
				"select '" + quoted(viewName) + "','" + quoted(profileName) + "',column_name "
			+	"from xcnf_column "
			+	"where view_name='" + quoted(viewName) + "' "
			+	"union all "
			+	"select '" + quoted(viewName) + "','" + quoted(profileName) + "',column_name "
			+	"from xcnf_zt_ee " + "where view_name='" + quoted(viewName) + "' and profile_name='" + quoted(profileName) + "' and erz_benutzer_nr=" + benutzer + " and column_name like('$%')";
		ModelUpgrader.upgrade(detailViewModel, Stream.of( KeyColumn.values()).map(KeyColumn::getColumnName).toArray(String[]::new), query);
		final AbstractColumnDesc[] cds = mySrcModel.getAllColumnDescs();
		final int rows = detailViewModel.getRowCount();
		// Only rows reporting isNew get defaults: if a new row names a source column that is
		// decimal or double, EXCEL_TYPE is set to 1; rows naming no source column keep their
		// values.
		for ( int i = 0 ; i < rows ; i++ ) {
			if ( detailViewModel.isNew(i) ) {
				final String columnName = ViewModels.getValueAt(detailViewModel, i, "COLUMN_NAME", String.class);
				final int columnIndex = ColumnDescs.findColumnIndexByName(cds, columnName);
				if ( columnIndex != -1 ) {
					final AbstractColumnDesc columnDesc = mySrcModel.getColumnDesc(columnIndex);
					if ( columnDesc instanceof AbstractColumnDescDecimal || columnDesc instanceof ColumnDescDouble) {
						ViewModels.setValueAt(detailViewModel, 1, i, "EXCEL_TYPE");
					}
				}
			}
		}
		// After saving, the selection is cleared so that restoring reapplies the one saved at the
		// start.
		detailViewModel.save(true);
		viewPanel.clearSelection();
		viewPanel.restoreSelection();
	}

	private void closeDialog() {
		// Only a closable parent frame is closed, and the close is queued on the event thread to
		// run after the current event.
		final ViewFrame viewFrame = (ViewFrame) getViewPanel().getParentFrame();
		if (viewFrame != null && viewFrame.isClosable()) {
			SwingUtilities.invokeLater(viewFrame::doDefaultCloseAction);
		}
	}

	/**
	 * Exports in xcnf mode with the selected profile's settings; a UserErrorException is logged
	 * and shown as an error dialog, while IO and SQL failures propagate to the caller.
	 */
	public void doXcnf() throws IOException, SQLException {
		try {
			final CrossTable crossTable = buildCrossTable();
			crossTable.setXcnf(true);
			// Each export adds the profile's additional columns to its source, so it gets a fresh copy.
			crossTable.export(mySrcModel.copy(null, false), getViewName(), getProfileName(), getBenutzerNr(), isSortAll());
		} catch (UserErrorException userException) {
			Global.err(getViewContext(), "", userException);
			JOptionPane.showMessageDialog(
					Global.getMainFrame(), userException.getMessage(), "Benutzer-Fehler!", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reads a column of the currently selected row of the profile table; each getter below calls
	 * this anew, so it follows selection changes.
	 */
	private <T> T getSelectedValueFor(final String columnname, final Class<T> type) {
		return TableModels.getValueAtQuietly(getViewPanel().getViewModel(), ViewPanels.selectedModelRowOf(getViewPanel()), columnname, type);
	}

	private String getViewName() { return getSelectedValueFor("VIEW_NAME",String.class); }

	private String getProfileName() { return getSelectedValueFor("PROFILE_NAME",String.class); }

	private Integer getBenutzerNr() { return getSelectedValueFor("ERZ_BENUTZER_NR",Integer.class); }

	private boolean isSortAll() { return getSelectedValueFor("SORT_ALL",Boolean.class); }

	private String getRenderer() { return getSelectedValueFor("RENDERER",String.class); }

	/**
	 * A renderer named on the profile row becomes the cross table's default; without one the cross
	 * table keeps its own.
	 */
	private CrossTable buildCrossTable() {
		final CrossTable crossTable = new CrossTable(getViewContext(), true);
		final String renderer = getRenderer();
		if (renderer != null) {
			crossTable.setDefaultRenderer(renderer); }
		return crossTable;
	}

	/**
	 * Unlike doXcnf this lets UserErrorException propagate, so XlsxAction can report it itself.
	 */
	private void doExcelXlsx() throws UserErrorException, IOException {
		buildCrossTable().exportXlsx(mySrcModel.copy(null, false), getViewName(), getProfileName(), getBenutzerNr(), isSortAll());
	}

	public void doCancel() {
		closeDialog();
	}

	void setUsrDialog(final boolean usrDialog) { myUsrDialog = usrDialog; }

	public void setSrcModel(final ViewModel srcModel) { mySrcModel = srcModel; }

	/**
	 * Button action for the cross-table export; IO and SQL failures are reported through
	 * Global.err.
	 */
	private final class ViewAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		ViewAction() { super("XCNF-View"); }
		@Override public void actionPerformed(final ActionEvent event) {
			try { getViewPanel().checkForSave(true);
				  doXcnf();
			} catch (IOException | SQLException failure) {
				Global.err(getViewContext(), "Erzeugen der Kreuztabelle fehlgeschlagen", failure);
			}
		}
	}

	private final class XlsxAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		XlsxAction() { super("Excel (xlsx)"); }
		@Override public void actionPerformed(final ActionEvent event) {
			try {
				getViewPanel().checkForSave(true);
				doExcelXlsx();
				// Holding Ctrl while triggering keeps the dialog open after a successful export;
				// otherwise it closes.
				if ((event.getModifiers() & ActionEvent.CTRL_MASK) == 0) {
					closeDialog();
				}
			} catch (UserErrorException userException) {
				Loggers.logHandledThrowable(logger,userException);
				JOptionPane.showMessageDialog(
						Global.getMainFrame(),
						userException.getMessage(),
						"Benutzer-Fehler",
						JOptionPane.ERROR_MESSAGE);
			} catch ( IOException failure ) {
				Loggers.logHandledThrowable(logger,failure);
				// An IOException is shown as a fixed file-access message instead of its own text.
				final String text =
					  "<html>Export-Datei kann nicht ge\u00f6fnet oder geschrieben werden.<br>\n"
					+ "M\u00f6glicherweise ist die Datei bereits in Bearbeitung oder<br>\n"
					+ "die entspr. Zugriffsrechte fehlen!</html>";
				JOptionPane.showMessageDialog(Global.getMainFrame(),text,"Zugriffs-Fehler",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}
