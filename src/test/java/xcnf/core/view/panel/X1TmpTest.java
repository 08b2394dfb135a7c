package xcnf.core.view.panel;

import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.select.SimpleSelectDialogPanel;

class X1TmpTest {
    static void walk(java.awt.Component c) {
        if (c instanceof xcnf.core.view.column.field.AbstractMaskField f && f.getDataModel() != null) {
            var m = f.getDataModel();
            System.out.println("X1 field " + f.getClass().getSimpleName() + " model " + m.getClass() + " col " + f.getColumn()
                + " ed " + m.getEditDesc(f.getColumn()) + " vm " + ((xcnf.core.view.column.AbstractColumnDesc) m.getEditDesc(f.getColumn())).getViewModel());
        }
        if (c instanceof java.awt.Container k) for (var ch : k.getComponents()) walk(ch);
    }
    @Test
    void probe() throws Exception {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(ctx);
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
            panel.init();
            panel.start();
            SimpleSelectDialogPanel dp = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            var sm = dp.getSelectModel();
            System.out.println("X1 selectModel " + sm.getClass() + " vm " + sm.getViewModel().getClass() + " panelvm " + panel.getViewModel().getClass());
            walk(dp.getComponent());
            for (int i = 0; i < 0; i++) {
                var ed = sm.getEditDesc(i);
                System.out.println("X1 " + i + " " + ed.getColumnName() + " " + ed.getClass().getSimpleName() + " vm=" + (ed instanceof xcnf.core.view.column.AbstractColumnDesc cd ? cd.getViewModel() : "-"));
            }
        });
    }
}
