package xcnf.core.report;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.export.ExportParameter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

class ScratchH3aTest {
    @Test
    void xml() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        ExportParameter p = new ExportParameter("DEMO_ORDER", ctx);
        p.setProfileNr(1);
        ViewModel m = p.loadParameter("Bericht", null, null, true);
        ViewModels.setValueAt(m, "ORDER_ID 0 60 ORDER_DATE 2 90 AMOUNT 3 70 NOTE 4 120", 0, "COLUMN_LAYOUT");
        ViewModels.setValueAt(m, 2, 0, "CSV_COL_DEF");
        ViewModels.setValueAt(m, 2, 0, "CSV_VAL_DEF");
        p.storeToDB(true, false);
        var f = ExportParameter.class.getDeclaredField("myXmlString"); f.setAccessible(true); System.out.println("XMLXML " + f.get(p));
    }
}
