package xcnf.core.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.FilterModels;
import xcnf.core.view.model.internal.GridColumnModel;

/**
 * The mask configuration of the select button and the column grid of the export and table
 * configuration dialogs, over the in-memory column and criteria models.
 */
class CnfMaskDialogTest {

    private static ViewContext ctx;

    @BeforeAll
    static void login() {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        Global.setViewContext(ctx);
    }

    @AfterAll
    static void logout() {
        ctx.destroy();
    }

    @Test
    void selectMaskDialogAndColumnGridOpenAndTheirFiltersNarrowTheRows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
            panel.init();
            // as the select button builds it
            CnfView select = new CnfView("DEMO_CUSTOMER", panel.getViewModel(),
                    new CriteriaModel(panel.getViewModel().getAllSelectorDescs(), ctx), CnfView.TabFilter.SELECT_MASK, true);
            new CnfMaskDialog(null, panel, select).dispose();

            // as the export dialog and the table configuration build it
            GridColumnModel columns = new GridColumnModel(ctx, panel.getViewModel().getAllColumnDescs(), GridColumnModel.Type.EXPORT);
            ViewPanel grid = new CnfView(null, panel.getViewModel(), columns, CnfView.TabFilter.TAB_MASK, false).getGridPanel();
            grid.doExpand();
            FilterModel gridModel = (FilterModel) grid.getViewModel();
            assertEquals(6, gridModel.getRowCount());
            columns.setValueAt(true, 1, GridColumnModel.COLUMN_PRESENT);
            gridModel.enableSelector(FilterModels.findSelector(gridModel, "P"), Boolean.TRUE);
            gridModel.evaluate();
            assertEquals(1, gridModel.getRowCount());
        });
    }
}
