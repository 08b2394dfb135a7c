package xcnf.core.view.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** The cross table of DEMO_ORDER with the demo profile "Umsatz" of 40_app.sql. */
class CrossTableTest {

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
    void crossTableOfOrdersIsExportedToXlsx(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
        panel.getOptionalJTable().orElseThrow().selectAll();
        // as the view panel's action "Kreuztabelle" copies the selected rows
        final ViewModel srcModel = panel.getViewModel().copy(ViewPanels.selectedModelRowsOf(panel), false);
        final Path xlsx = dir.resolve("kreuz.xlsx");
        new CrossTable(ctx, true).exportXlsxToFile(srcModel, "DEMO_ORDER", "Umsatz", 1, false, xlsx);
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            final Sheet sheet = book.getSheetAt(0);
            // header row: the three order dates; then a row per customer with the summed amounts
            assertEquals(3, sheet.getRow(0).getLastCellNum() - 1);
            assertEquals("1", sheet.getRow(3).getCell(0).toString());
            assertEquals(120.0, sheet.getRow(3).getCell(1).getNumericCellValue());
            assertEquals(80.0, sheet.getRow(3).getCell(2).getNumericCellValue());
            assertEquals("2", sheet.getRow(4).getCell(0).toString());
            assertEquals(42.5, sheet.getRow(4).getCell(3).getNumericCellValue());
        }
    }
}
