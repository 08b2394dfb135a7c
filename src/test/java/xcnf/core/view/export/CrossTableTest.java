/*
 * Checks the cross table export on the demo orders. Each test builds a view panel, either bare or
 * inside a frame on a desktop, selects all its rows and copies them into a source model the way
 * the panel's own action does. That model goes to CrossTable along with the view name and the
 * profile name. Results are read back in one of two ways: from the written XLSX through Apache
 * POI, or from the internal frames on the desktop, which frameOn finds by exact title. Tests that
 * open frames run inside invokeAndWait and rethrow checked exceptions as IllegalStateException, so
 * a failure inside the lambda still fails the test.
 */
package xcnf.core.view.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JDesktopPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xcnf.core.DemoSession;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** The cross table of DEMO_ORDER with the demo profile "Umsatz" of 40_app.sql. */
class CrossTableTest extends DemoSession {

    @Test
    void crossTableOfOrdersIsExportedToXlsx(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
        // Selecting all rows makes selectedModelRowsOf return every model row, so the cross table
        // sums over all orders of the view.
        panel.getOptionalJTable().orElseThrow().selectAll();
        // as the view panel's action "Kreuztabelle" copies the selected rows
        final ViewModel srcModel = panel.getViewModel().copy(ViewPanels.selectedModelRowsOf(panel), false);
        final Path xlsx = dir.resolve("kreuz.xlsx");
        // The workbook is written to the temp path, which the try block below opens again.
        new CrossTable(ctx, true).exportXlsxToFile(srcModel, "DEMO_ORDER", "Umsatz", 1, false, xlsx);
        // try-with-resources closes the workbook after reading; Files.newInputStream hands
        // XSSFWorkbook the bytes just written.
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            final Sheet sheet = book.getSheetAt(0);
            // header row: the three order dates; then a row per customer with the summed amounts
            assertEquals(3, sheet.getRow(0).getLastCellNum() - 1);
            // Rows 0 to 2 come before the data, so customer 1 is in row 3 and customer 2 in row 4,
            // each labelled in column 0.
            assertEquals("1", sheet.getRow(3).getCell(0).toString());
            assertEquals(120.0, sheet.getRow(3).getCell(1).getNumericCellValue());
            assertEquals(80.0, sheet.getRow(3).getCell(2).getNumericCellValue());
            assertEquals("2", sheet.getRow(4).getCell(0).toString());
            // Customer 2 has an amount only under the third date column.
            assertEquals(42.5, sheet.getRow(4).getCell(3).getNumericCellValue());
        }
    }

    @Test
    void detailsOfACellOpenTheOrdersBehindIt() throws Exception {
        final JDesktopPane desktop = new JDesktopPane();
        // The desktop is registered before the frames are generated, so the frames opened below
        // land on it, where frameOn looks for them.
        XcnfInternalFrame.setDesktop(desktop);
        SwingUtilities.invokeAndWait(() -> {
            try {
                final ViewPanel panel = ViewFrameGenerator.generator(ctx).viewName("DEMO_ORDER").generateViewFrame().getViewPanel();
                panel.getOptionalJTable().orElseThrow().selectAll();
                final ViewModel srcModel = panel.getViewModel().copy(ViewPanels.selectedModelRowsOf(panel), false);
                // as CmdPanelEe's button runs the profile
                final CrossTable crossTable = new CrossTable(ctx, true);
                crossTable.setXcnf(true);
                // export opens the result in a frame on the desktop; frameOn needs the title
                // exactly, including the two spaces after the colon.
                crossTable.export(srcModel, "DEMO_ORDER", "Umsatz", 1, false);
                final ViewPanel cross = frameOn(desktop, "Kreuztabelle:  Bestellungen  (Umsatz)").getViewPanel();
                // customer 1 in the column of 05.02.2024: the order of 80.00
                final JTable table = cross.getOptionalJTable().orElseThrow();
                // Row 0 with column 2 selects customer 1 under the second date, the same cell that
                // holds 80.0 in row 3, column 2 of the first test's sheet.
                table.setRowSelectionInterval(0, 0);
                table.setColumnSelectionInterval(2, 2);
                ((CmdPanelCross) cross.getCmdPanel()).doDetails();
                final ViewModel details = frameOn(desktop, "Bestellungen").getViewPanel().getViewModel();
                assertEquals(1, details.getRowCount());
                assertEquals(80.0, ViewModels.getValueAt(details, 0, "AMOUNT", Double.class));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The profile 'Tage' of 45_exchange.sql from the orders of customer 1 as the customers' detail: the
     * additional columns copy the customer number, take the name from the master row, leave the notes
     * empty, head the columns by the day and list the dates as text beside the summed amounts.
     */
    @Test
    void additionalColumnsOfTheProfileTageAreExported(@TempDir Path dir) throws Exception {
        // A fresh desktop takes the frames of this test; none of them is looked up.
        XcnfInternalFrame.setDesktop(new JDesktopPane());
        final Path xlsx = dir.resolve("tage.xlsx");
        SwingUtilities.invokeAndWait(() -> {
            try {
                final ViewPanel customers = ViewFrameGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewFrame().getViewPanel();
                customers.init();
                // Row index 1 of the customer table is selected and its ORDERS detail opened, so
                // the source model holds only that customer's orders.
                customers.getOptionalJTable().orElseThrow().setRowSelectionInterval(1, 1);
                final ViewPanel orders = customers.openDetail("ORDERS", false);
                orders.getOptionalJTable().orElseThrow().selectAll();
                final ViewModel srcModel = orders.getViewModel().copy(ViewPanels.selectedModelRowsOf(orders), false);
                // The export runs on the event thread, but the file is read only after
                // invokeAndWait has returned.
                new CrossTable(ctx, true).exportXlsxToFile(srcModel, "DEMO_ORDER", "Tage", 1, false, xlsx);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            final Sheet sheet = book.getSheetAt(0);
            // Each day spans two columns, date text then sum, and the three extra columns fill 0
            // to 2, so the day headers sit in cells 3 and 5.
            assertEquals("05.", sheet.getRow(0).getCell(3).toString());
            assertEquals("10.", sheet.getRow(0).getCell(5).toString());
            assertEquals("Kunde", sheet.getRow(2).getCell(0).toString());
            assertEquals("Notiz", sheet.getRow(2).getCell(1).toString());
            assertEquals("Name", sheet.getRow(2).getCell(2).toString());
            final org.apache.poi.ss.usermodel.Row row = sheet.getRow(3);
            assertEquals("1", row.getCell(0).toString());
            // The empty notes column has no cell at all, so getCell returns null rather than a
            // blank cell.
            assertEquals(null, row.getCell(1));
            assertEquals("Müller GmbH", row.getCell(2).toString());
            // The date appears as text in cell 3, left of its sum in cell 4; cell 6 is the sum
            // under the second day header.
            assertEquals("05.02.2024, 00:00:00", row.getCell(3).toString());
            assertEquals(80.0, row.getCell(4).getNumericCellValue());
            assertEquals(120.0, row.getCell(6).getNumericCellValue());
        }
    }

    /** Renaming a profile in XCNF_EE takes its column rows along (EeUpdater), also a second time. */
    @Test
    void renamedProfileKeepsItsColumns() throws Exception {
        final ViewModel profiles = ViewModelGenerator.generator(ctx).viewName("XCNF_EE").generateViewModel();
        // The row index is looked up once and reused for both names, since renaming changes only
        // the value in that row.
        final int row = ViewModels.findRowByValue(profiles, "PROFILE_NAME", "Tage");
        // Renaming there and back leaves the original name in place at the end, and it shows that
        // the update works a second time.
        for (String name : new String[] {"Tage neu", "Tage"}) {
            ViewModels.setValueAt(profiles, name, row, "PROFILE_NAME");
            ViewModels.saveWithUpdater(profiles, true);
            assertEquals(1, jdbc.queryForObject("select count(*) from XCNF_EE where PROFILE_NAME=?", Integer.class, name));
            // Each pass expects exactly one profile row and all six column rows of XCNF_ZT_EE to
            // carry the new name.
            assertEquals(6, jdbc.queryForObject("select count(*) from XCNF_ZT_EE where PROFILE_NAME=?", Integer.class, name));
        }
    }

    private static ViewFrame frameOn(JDesktopPane desktop, String title) {
        // Returns the first frame whose title matches exactly; findFirst throws when none matches,
        // and the cast fails if that frame is no ViewFrame.
        return (ViewFrame) Stream.of(desktop.getAllFrames()).filter(frame -> frame.getTitle().equals(title)).findFirst().orElseThrow();
    }
}
