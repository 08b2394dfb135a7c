package xcnf.core.view.dialog;

import com.google.common.base.Strings;

import java.awt.Component;
import java.awt.Window;
import java.sql.SQLException;

import javax.swing.event.TableModelListener;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.XmlIn;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.SimpleViewSatellite;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

public final class XViewDialogs {
    private static final ViewDescModifier DEFAULT_VIEW_MODIFIER = (viewContext, viewDesc) -> {
        viewDesc.setSelPanelType(null);
        viewDesc.setCmdPanelType(null);
        viewDesc.setSelectFirst(false);
        viewDesc.setViewTable(false);

        viewDesc.setTabbedPane(true);
        viewDesc.setDetailType(1);

        viewDesc.setStdButtons(false);

        viewDesc.setViewable(true);
        viewDesc.setEditable(true);
    };

    private XViewDialogs() { }

    /**
     * copies one row to another within the same view model
     * @param src source row number
     * @param dst destination row number
     */
    static void copyRow(ViewModel viewModel, int src, int dst) {
        int columns = viewModel.getColumnCount();
        for (int k = 0; k < columns; k++) {
            var srcValue = viewModel.getValueAt(src, k);
            viewModel.setValueAt(srcValue, dst, k);
        }
        viewModel.confirm();
    }

    // satellite methods
    /**
     * creates a view satellite without opening it.
     * The model is generated without loading data and gets one inserted row
     * @param viewContext view context
     * @param viewName name of the view to be opened as satellite
     * @return the new satellite
     */
    public static ViewSatellite createSatellite(ViewContext viewContext, String viewName) {
        ViewModel model = ViewModelGenerator.generator(viewContext).viewName(viewName).noData()
                .generateViewModel();
        model.insertRow();
        return new SimpleViewSatellite(model, 0, null);
    }

    public static ViewSatellite openDialog(ViewPanel viewPanel, String viewName) {
        return openDialog(viewPanel, viewName, (ViewSatellite)null);
    }

    public static ViewSatellite openDialog(ViewPanel viewPanel, String viewName, ViewSatellite satellite) {
        return openDialog(new XViewDialogBaseConfig(viewPanel.getViewContext(), ViewPanels.getOwnerOf(viewPanel),
                viewPanel.getComponent(),
                viewName), satellite);
    }

    public static ViewSatellite openDialog(XViewDialogBaseConfig config, ViewSatellite satellite) {
        return openDialog(config, satellite, null, null);
    }

    private static ViewSatellite openDialog(XViewDialogBaseConfig config,
            ViewSatellite satellite, ViewDescModifier modifier, ColumnDescModifier columnModifier) {
        return openDialog(config, satellite, modifier, columnModifier, null);
    }

    public static ViewSatellite openDialog(XViewDialogBaseConfig config, ViewSatellite satellite,
            ViewDescModifier modifier, ColumnDescModifier columnModifier, TableModelListener listener) {
        XViewDialog dialog = getDialog(config, null, null, modifier, columnModifier, true);
        var viewPanel = dialog.getViewPanel();
        ViewSatellite resultSatellite = new SimpleViewSatellite(viewPanel.getViewModel(), 0, null);
        // copy data from satellite if provided
        if (satellite != null) {
            int columns = viewPanel.getViewModel().getColumnCount();
            for (int k = 0; k < columns; k++) {
                var value = satellite.getValueAt(k);
                // The data size is copied before the value, so the dialog column takes the
                // satellite's sizing before it receives the value; an absent size becomes null.
                viewPanel.getViewModel().getColumnDesc(k).setDataSize(satellite.getColumnDesc(k).getDataSize().orElse(null));
                resultSatellite.setValueAt(value, k);
            }
            resultSatellite.getMasterBaseModel().confirm();
            // Links the dialog model to the satellite's own master, skipping the satellite's
            // wrapper model, so master-dependent lookups in the dialog resolve against the
            // caller's master.
            viewPanel.getViewModel().setMasterModel(satellite.getMasterBaseModel().getMasterBaseModel(), null);
        }
        if (listener != null) {
            dialog.setListener(listener);
        }
        ViewPanels.selectFirstRowOf(viewPanel);
        dialog.setVisible(true);
        // setVisible blocks until the modal dialog closes, so disposing and closing the panel here
        // happen only after the user is done; the satellite still reads from the closed panel's
        // model.
        dialog.dispose();
        viewPanel.close();
        // Returns null on cancel, so callers must treat null as "no result" rather than as an
        // error.
        return dialog.isCancelled() ? null : resultSatellite;
    }

    // ***************************************
    // modal dialog methods
    // ***************************************
    // returns view panel on non cancelled exit
    public static ViewPanel openDialog(XViewDialogBaseConfig config, ViewPanel viewPanel) {
        return openDialog(config, viewPanel, (ViewModel)null);
    }

    private static ViewPanel openDialog(XViewDialogBaseConfig config, ViewPanel viewPanel, ViewModel viewModel) {
        return openDialog(config, viewPanel, viewModel, null);
    }

    public static ViewPanel openDialog(XViewDialogBaseConfig config, ViewPanel viewPanel, ViewModel viewModel,
            XViewDialog.PanelModifier panelModifier) {
        XViewDialog dialog = getDialog(config, viewPanel, viewModel, null, null, true);
        ViewPanel result = dialog.getViewPanel();
        ViewModel model = result.getViewModel();
        // for forms, make backup row from selected row
        if (!model.getViewDesc().isViewTable()) {
            model.insertRow();
            copyRow(model, 0, 1);
        }
        // leave selection on first row
        if (viewPanel == null) { // don't reset selection when we open based on existing view
            ViewPanels.selectFirstRowOf(result);
        }
        // optionally enhance dialog panel, like set master view panel
        if (panelModifier != null) {
            panelModifier.modifyViewPanel(result);
        }
        dialog.setVisible(true);
        dialog.dispose();
        // in form mode: we work with a single record
        // and in addition we need to remove backup row from panel and set selection back to first row
        if (!model.getViewDesc().isViewTable()) {
            // restore original data on cancel
            if (dialog.isCancelled()) {
                // Cancel copies the backup row back over row 0, undoing edits made in the dialog.
                copyRow(model, 1, 0);
                result = null;
            }
            // The backup row is always removed, on both cancel and confirm, so the caller sees the
            // same row count as before opening.
            model.deleteRow(1);
            ViewPanels.selectFirstRowOf(dialog.getViewPanel());
        }
        // in table mode we only cancel the result on cancel
        else if (dialog.isCancelled()) {
            result = null;
        }
        return result;
    }

    public static int getSelectedModelRow(XViewDialogBaseConfig config, ViewPanel viewPanel) {
        ViewPanel dialogPanel = openDialog(config, viewPanel, null, (XViewDialog.PanelModifier)null);
        // -1 signals a cancelled dialog; otherwise the selected row is given as a model index, not
        // a view index.
        return dialogPanel == null ? -1 : ViewPanels.selectedModelRowOf(dialogPanel);
    }

    public static ViewPanel openDialog(XViewDialogBaseConfig config, ViewPanel viewPanel, ViewModel viewModel,
            ViewDescModifier viewModifier, ColumnDescModifier columnModifier, boolean noData) {
        XViewDialog dialog = getDialog(config, viewPanel, viewModel, viewModifier, columnModifier, noData);
        dialog.setVisible(true);
        dialog.dispose();
        return dialog.isCancelled() ? null : dialog.getViewPanel();
    }

    public static XViewDialog getDialog(XViewDialogBaseConfig config, ViewPanel viewPanel, ViewModel viewModel,
            ViewDescModifier viewModifier, ColumnDescModifier columnModifier, boolean noData) {
        // An existing panel is reused as given; viewModel, the modifiers and noData only matter
        // when a new panel has to be built.
        var dialogViewPanel = viewPanel != null ? viewPanel
                : makeViewPanel(config.viewContext(), config.viewName(), viewModel, viewModifier, columnModifier, noData);
        XViewDialog dialog = new XViewDialog(config.owner(), dialogViewPanel);
        // Without a locator the dialog keeps the placement given by its owner.
        if (config.locator() != null) {
            Utilities.centerDialogToReference(dialog, config.locator());
        }
        return dialog;
    }

    public static ViewPanel makeViewPanel(ViewContext viewContext, String viewName) {
        return makeViewPanel(viewContext, viewName, null, null, null, true);
    }

    public static ViewPanel makeViewPanel(ViewContext context, String viewName, ViewModel viewModel,
            ViewDescModifier viewModifier, ColumnDescModifier columnModifier, boolean noData) {
        ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(context);
        generator.viewName(viewName)
                .noData(noData)
                .viewModifier(viewModifier != null ? viewModifier : DEFAULT_VIEW_MODIFIER)
                .columnModifier(columnModifier);
        if (viewModel != null) {
            generator.setViewModel(viewModel);
        }
        var viewPanel = generator.generateViewPanel();
        viewPanel.init();
        viewPanel.fillMaskPane(MaskPane.FillReason.LOAD_PANE);
        var panelModel = viewPanel.getViewModel();
        // Guarantees at least one row, so callers can always use row 0 after selectFirstRowOf.
        if (panelModel.getRowCount() == 0) {
            panelModel.insertRow();
        }
        ViewPanels.selectFirstRowOf(viewPanel);
        viewPanel.getComponent().repaint();
        return viewPanel;
    }

    // used for option screens
    // if view panel does not yet exist: create it
    // load its data and append a new row so it can be edited
    public static ViewPanel initOptions(ViewContext viewContext, String viewName, ViewPanel viewPanel,
            String profileNr, String context) {
        return initOptions(viewContext, viewName, viewPanel, profileNr, context, null, null);
    }

    /**
     * initializes option panel
     * @param viewContext view context
     * @param viewName view name for options
     * @param viewPanel current view panel or null if not allocated yet
     * @param profileNr profile nr for storing options
     * @param context context for storing options
     * @return the panel
     */
    public static ViewPanel initOptions(ViewContext viewContext, String viewName, ViewPanel viewPanel,
            String profileNr, String context, ViewDescModifier viewModifier, ColumnDescModifier columnModifier) {
        ViewPanel createdViewPanel;
        if (viewPanel != null) {
            createdViewPanel = viewPanel;
        }
        else {
            createdViewPanel = makeViewPanel(viewContext, viewName, null, viewModifier, columnModifier, false);
            // load current options
            ViewModel viewModel = createdViewPanel.getViewModel();
            // Exactly one row means the freshly built panel has its single empty row: options are
            // loaded into row 0, and row 1 is added for the backup copy that openOptions uses. Any
            // other row count leaves the model untouched.
            if (viewModel.getRowCount() == 1) {
                loadOptions(viewModel, profileNr, context);
                viewModel.insertRow();
            }
        }
        return createdViewPanel;
    }

    /** opens option panel
     * @param viewContext view context
     * @param locator anchor component for opening dialog
     * @param viewName view name for options panel
     * @param viewPanel current view panel or null if not allocated yet
     * @param profileNr profile nr for storing options
     * @param context context for storing options
     * @return the panel
     */
    public static ViewPanel openOptions(ViewContext viewContext, Component locator, String viewName,
            ViewPanel viewPanel, String profileNr, String context, boolean saveEnabled) {
        var dialog = getDialog(
                new XViewDialogBaseConfig(viewContext, Global.getMainFrame(), locator, viewName),
                viewPanel, null, null, null, false);
        ViewPanel dialogViewPanel = dialog.getViewPanel();
        ViewModel model = dialogViewPanel.getViewModel();
        // Same one-row check as in initOptions, so a panel prepared there is not loaded twice and
        // row 1 already exists.
        if (model.getRowCount() == 1) {
            loadOptions(model, profileNr, context);
            model.insertRow();
        }
        // copy data to allow cancelling
        copyRow(model, 0, 1);
        model.confirm();

        dialog.setVisible(true);
        dialog.dispose();

        // not cancelled
        ViewPanel result = dialogViewPanel;
        // cancelled
        if (dialog.isCancelled()) {
            // restore data
            copyRow(model, 1, 0);
            result = null;
        }
        else if (model.isModified() && saveEnabled) {
            saveOptions(model, profileNr, context);
        }
        return result;
    }

    /**
     * loads options and inserts to view model
     * @param viewModel model for options
     * @param profileNr profile nr for storing options
     * @param context context for storing options
     */
    public static void loadOptions(ViewModel viewModel, String profileNr, String context) {
        String viewName = viewModel.getViewDesc().getViewName();
        ViewContext ctx = viewModel.getViewContext();
        String options;
        try {
            var tmp = SqlExecutor.selectOptionalValue(ctx,
                    "select value from xcnf_parameter " +
                            "where profile_nr=? and view_name=? and context=? and name='options'",
                    String.class, profileNr, viewName, context);
            // A stored value is loaded into row 0 and ends the method; a missing value falls
            // through to write the current row 0 as the default.
            if (tmp.isPresent()) {
                options = tmp.get();
                loadOptionsString(viewModel, 0, options);
                return;
            }
        }
        catch (SQLException exc) {
            // A read error also falls through, so the method tries to insert defaults, which may
            // fail again and be reported separately.
            Global.err(viewModel.getViewContext(), "can't load options", exc);
        }
        /* options not found ==> insert default values */
        /* generate default options */
        options = makeOptionsString(viewModel, 0);
        /* create parameter entry */
        try {
            // Inserts without checking for an existing entry; saveOptions later only updates, so
            // this insert is what creates the entry saveOptions expects.
            SqlExecutor.executeCmdInTransaction(ctx,
                    "insert into xcnf_parameter(profile_nr,view_name,context,name,value)" +
                            "values(?,?,?,'options',?)",
                    profileNr, viewName, context, options);
        }
        catch (SQLException exc) {
            Global.err(viewModel.getViewContext(), "can't insert options", exc);
        }
    }

    /**
     * saves options to db
     * @param viewModel options view model
     * @param profileNr options profile nr
     * @param context options context
     */
    public static void saveOptions(ViewModel viewModel, String profileNr, String context) {
        // An update that matches no entry changes nothing and is not reported here.
        String options = makeOptionsString(viewModel, 0);
        try {
            SqlExecutor.executeCmdInTransaction(viewModel.getViewContext(),
                    "update xcnf_parameter set value=? " +
                            "where profile_nr=? and view_name=? and context=? and name='options'",
                    options, profileNr, viewModel.getViewDesc().getViewName(), context);
        }
        catch (SQLException exc) {
            Global.err(viewModel.getViewContext(), "can't save options", exc);
        }
    }

    /**
     * Builds a sequence like "<name>value<other>value" with opening tags only; loadOptionsString
     * reads it back through XmlIn. Null formatted values are written as empty text.
     */
    private static String makeOptionsString(ViewModel viewModel, int row) {
        StringBuilder buf = new StringBuilder();
        int columns = viewModel.getColumnCount();
        for (int k = 0; k < columns; k++) {
            var value = viewModel.getValueAt(row, k);
            AbstractColumnDesc columnDesc = viewModel.getColumnDesc(k);
            buf.append('<').append(columnDesc.getColumnName()).append('>');
            buf.append(Strings.nullToEmpty(columnDesc.formatValue(value)));
        }
        return buf.toString();
    }

    /**
     * loads options from string to model
     * @param viewModel options view model
     * @param row row to insert options to
     * @param options options string
     */
    static void loadOptionsString(ViewModel viewModel, int row, String options) {
        var xmlIn = new XmlIn(options);
        for (var tag = xmlIn.nextStartTag(); tag != null; tag = xmlIn.nextStartTag()) {
            // Tags for columns the view no longer has are skipped, so stored options survive
            // removed columns; columns missing from the string keep their current value.
            int index = viewModel.findColumn(tag);
            if (index != -1) {
                String value = xmlIn.readContents();
                var columnDesc = viewModel.getColumnDesc(index);
                // Stored text goes through the column's loadInitialValue, the reverse of
                // formatValue used when saving.
                viewModel.setValueAt(columnDesc.loadInitialValue(value), row, index);
            }
        }
    }

    /**
     * default view dialog base config class. Holds start parameters for dialog allocation
     * @param viewContext view context
     * @param owner modal owner window
     * @param locator component to be used to locate the dialog
     * @param viewName view name of dialog view panel
     */
    public record XViewDialogBaseConfig(ViewContext viewContext, Window owner, Component locator, String viewName) {}

}
