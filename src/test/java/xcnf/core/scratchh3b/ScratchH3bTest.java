package xcnf.core.scratchh3b;

import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.panel.ViewPanel;

class ScratchH3bTest {
    @Test void app() throws Exception { System.setProperty("xcnf.db.name", "xcnf_h3b"); XCNFSettings.configureSafely(); ViewContext ctx = XLogin.doLogin(2, "demo", "demo"); Global.setViewContext(ctx); var p = xcnf.core.view.generator.ViewPanelGenerators.generateViewPanel(ctx, "APP_ITEM_DEMO", false); System.out.println("APPROWS " + p.getViewModel().getRowCount()); var cd = (xcnf.core.view.column.ColumnDescIdList) p.getViewModel().getColumnDesc(3); System.out.println("KT " + cd.getKeyType() + " " + cd.loadValue("101,102")); p.getViewModel().refresh(); System.out.println("APPROWS2 " + p.getViewModel().getRowCount()); }
    @Test
    void scratch() throws Exception {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(ctx);
        ViewFrameGenerator vfg = ViewFrameGenerator.generator(ctx);
        vfg.viewName("XCNF_EE");
        vfg.columnModifier(ColumnDescModifier.of("VIEW_NAME initParams DEMO_ORDER VIEW_NAME editable 0"));
        vfg.andWhere("view_name='DEMO_ORDER'");
        ViewPanel vp = vfg.generateViewPanel(); vp.init();
        System.out.println("cols " + vp.getViewModel().getColumnCount() + " rows " + vp.getViewModel().getRowCount());
        System.out.println(vp.getClass()); javax.swing.JTable t = vp.getOptionalJTable().orElseThrow();
        System.out.println(vp.getClass() + " " + vp.getComponent().getClass() + " table cols " + t.getColumnCount() + " model " + t.getModel().getColumnCount() + " " + t.getModel().getClass());
        for (var cd : vp.getViewModel().getAllColumnDescs()) System.out.println(cd.getColumnName() + " present=" + cd.columnPresent + " width=" + cd.columnWidth + " pos=" + cd.getColumnPosition());
        System.out.println("detail " + vp.getDetailPanel("ZT"));
    }
}
