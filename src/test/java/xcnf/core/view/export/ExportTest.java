/*
 * Exports demo views through the export dialog's model and reads the files back: XML through
 * XcnfXmlImport, CSV and TXT as lines, XLSX through POI. The helper export builds the dialog
 * model, then exporter loads the default profile, builds the joined model from its tree spec,
 * makes the export table and exporter and sets the format; export runs it and closes the model.
 * Two tests drive the real ExportDialog, one by inspecting its grid and preview on the event
 * thread, the other through step, which clicks through the profile list, the dialogs and the file
 * chooser while the dialog is shown.
 */
package xcnf.core.view.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xcnf.core.DemoSession;
import xcnf.core.Labels;
import xcnf.core.TestUser;
import xcnf.core.swing.progress.ProgressTickerMultiplexer;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.export.dialog.ExportDialogModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.JoinedModel;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.panel.ViewPanel;

class ExportTest extends DemoSession {

    @Test
    void xmlExportIsReadBackByXmlImport(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
        // All rows are selected before exporting.
        panel.getOptionalJTable().orElseThrow().selectAll();
        // Format 3 writes the XML that is read back below, with CSV passed as the generic type.
        final Path xml = export(panel, dir.resolve("auftraege.xml"), 3, ExportDialog.GenericExportType.CSV);
        final ViewModel imported;
        try (Reader reader = Files.newBufferedReader(xml)) {
            // The import rebuilds a view model from the file alone, including its view name.
            imported = new XcnfXmlImport(reader).importXml(null, ctx);
        }
        assertEquals("DEMO_ORDER", imported.getViewDesc().getViewName());
        assertEquals(3, imported.getRowCount());
        // The third order has the note Eilt and the amount 42.5, read as a Number so any numeric
        // type passes.
        assertEquals("Eilt", ViewModels.getValueAt(imported, 2, "NOTE", String.class));
        assertEquals(42.5, ViewModels.getValueAt(imported, 2, "AMOUNT", Number.class).doubleValue());
    }

    @Test
    void csvAndTxtExportsWriteHeaderAndRows(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
        panel.getOptionalJTable().orElseThrow().selectAll();
        final List<String> csv = Files.readAllLines(export(panel, dir.resolve("a.csv"), 2, ExportDialog.GenericExportType.CSV));
        // Four lines: the header with the column labels, Bemerkung among them, and three orders,
        // the last with the note Eilt.
        assertEquals(4, csv.size());
        assertTrue(csv.get(0).contains("Bemerkung"), csv.get(0));
        assertTrue(csv.get(3).contains("Eilt"), csv.get(3));
        final List<String> txt = Files.readAllLines(export(panel, dir.resolve("a.txt"), 1, ExportDialog.GenericExportType.TXT));
        // Each TXT line splits into five tab-separated fields.
        assertEquals(5, txt.get(3).split("\t").length, txt.get(3));
    }

    /**
     * Exports the panel's rows as ExportDialog does, through its model with the default profile,
     * in the given exporter format (7 xlsx, 3 xml, 2 csv, 1 txt).
     */
    static Path export(final ViewPanel panel, final Path file, final int format, final ExportDialog.GenericExportType type) throws Exception {
        // A fresh dialog model on the panel's own view model, as the dialog would build it.
        final ExportDialogModel dialogModel = new ExportDialogModel(panel, panel.getViewModel(), ctx, null);
        exporter(dialogModel, file, format, type).export();
        // The joined model set by exporter is closed once the file is written.
        dialogModel.closeMyModel();
        return file;
    }

    private static Exporter exporter(final ExportDialogModel dialogModel, final Path file, final int format, final ExportDialog.GenericExportType type) throws Exception {
        // The default profile is chosen and its parameters loaded before the joined model is built
        // from them.
        dialogModel.setProfile("default", 0);
        dialogModel.loadParameter();
        final JoinedModel joined = dialogModel.createJoinedModel();
        // The loaded profile's tree spec is split into tokens for buildDetails before the joined
        // model is made.
        joined.buildDetails(new StringTokenizer(dialogModel.getTreeSpec()), null);
        dialogModel.setMyModel(joined.make());
        // The export table shows every column of the joined model through a column model in EXPORT
        // mode.
        final ExportDataTable table = new ExportDataTable(dialogModel.getMyModel(),
                new GridColumnModel(ctx, dialogModel.getMyModel().getAllColumnDescs(), GridColumnModel.Type.EXPORT), true);
        final Exporter exporter = dialogModel.createExporter(file, table);
        // The exporter reads from the joined model's base model, and its format is set last, so a
        // caller can still set a progress tracker before exporting.
        exporter.setModel(dialogModel.getMyModel().getBaseModel(), null);
        exporter.setFormat(format, type);
        return exporter;
    }

    @Test
    void dialogExportsXlsx(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
        panel.getOptionalJTable().orElseThrow().selectAll();
        {
            // Format 7 writes an xlsx workbook.
            final Path xlsx = export(panel, dir.resolve("kunden.xlsx"), 7, ExportDialog.GenericExportType.XLSX);
            try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
                final Sheet sheet = book.getSheetAt(0);
                // named as the chosen file, not as the temporary file it is written through
                assertEquals("kunden.xlsx", sheet.getSheetName());
                // Row 0 holds the labels with Name in cell 1, cell 0 holding Nr.; row 1 is the
                // first customer, Adler AG.
                assertEquals("Name", sheet.getRow(0).getCell(1).getStringCellValue());
                assertEquals("Adler AG", sheet.getRow(1).getCell(1).getStringCellValue());
                // Four rows: the header and the three customers.
                assertEquals(4, sheet.getPhysicalNumberOfRows());
            }
        }
    }

    /** The user cancels while the first sheet of a workbook is written: its second sheet is skipped. */
    @Test
    void sheetAfterACancelledSheetIsSkipped(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
        panel.getOptionalJTable().orElseThrow().selectAll();
        final ExportDialogModel dialogModel = new ExportDialogModel(panel, panel.getViewModel(), ctx, null);
        final Exporter exporter = exporter(dialogModel, dir.resolve("blaetter.xlsx"), 7, ExportDialog.GenericExportType.XLSX);
        // The tracker reports cancelled from the start, so the first sheet is cancelled as soon as
        // it is written.
        exporter.setProgressTracker(new ProgressTickerMultiplexer(ProgressTracker.idle()) {
            @Override
            public boolean isCancelled() {
                return true;
            }
        });
        // The cancelled first sheet ends with an IOException.
        assertThrows(IOException.class, () -> exporter.export(null, "Kunden", true, false));
        // The sheet after a cancelled one is skipped and its export returns null.
        assertNull(exporter.export(null, "Kunden 2", false, true));
        dialogModel.closeMyModel();
    }

    /** A very wide export column is written with the widest width the spreadsheet allows. */
    @Test
    void veryWideColumnIsExportedToXlsx(@TempDir Path dir) throws Exception {
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
        panel.getOptionalJTable().orElseThrow().selectAll();
        // An export width of 2000 is more than a spreadsheet column allows.
        panel.getViewModel().getColumnDesc(panel.getViewModel().findColumn("NAME")).columnExportWidth = 2000;
        final Path xlsx = export(panel, dir.resolve("breit.xlsx"), 7, ExportDialog.GenericExportType.XLSX);
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            final Sheet sheet = book.getSheetAt(0);
            assertEquals("Name", sheet.getRow(0).getCell(1).getStringCellValue());
            // The width is capped at 255 characters; POI counts column width in 1/256 of a
            // character, hence 255 * 256.
            assertEquals(255 * 256, sheet.getColumnWidth(1));
        }
    }

    /**
     * The dialog as SimpleViewPanel.doExport opens it: its column grid lists the view's column
     * labels in readable width, a ticked column appears in the preview, and OK is inside the dialog.
     */
    @Test
    void dialogGridShowsColumnLabelsAndPreviewShowsTickedColumn() throws Exception {
        // The dialog is built and inspected on the event thread, where Swing components belong.
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
            final ExportDialog dialog = new ExportDialog(panel, panel.getViewModel(), panel.getViewContext());
            try {
                // The column grid is the table that has an Attribut column, among all tables
                // inside the dialog.
                final JTable grid = find(dialog.getContentPane(), JTable.class).stream().filter(t -> column(t, "Attribut") >= 0).findFirst().orElseThrow();
                final int attribut = column(grid, "Attribut");
                final List<Object> labels = new ArrayList<>();
                for (int row = 0; row < grid.getRowCount(); row++) {
                    labels.add(grid.getValueAt(row, attribut));
                }
                // The six customer columns, listed by their labels in view order.
                assertEquals(List.of("Nr.", "Name", "Status", "Kunde seit", "Kreditrahmen", "Aktiv"), labels);
                assertTrue(grid.getColumnModel().getColumn(attribut).getWidth() >= AbstractColumnDesc.DEFAULT_COLUMN_SIZE);

                // Ticking the P cell of the Name row puts that column into the preview, a
                // one-column table named NAME with rows.
                grid.setValueAt(Boolean.TRUE, labels.indexOf("Name"), column(grid, "P"));
                dialog.doPreview();
                assertTrue(find(dialog.getContentPane(), JTable.class).stream().anyMatch(t -> t.getColumnCount() == 1 && "NAME".equals(t.getColumnName(0)) && t.getRowCount() > 0));

                final AbstractButton ok = find(dialog.getContentPane(), AbstractButton.class).stream().filter(b -> Labels.okLabel().equals(b.getText())).findFirst().orElseThrow();
                // The right edge of OK, converted to content pane coordinates, must lie within the
                // pane's width.
                assertTrue(SwingUtilities.convertPoint(ok, ok.getWidth(), 0, dialog.getContentPane()).x <= dialog.getContentPane().getWidth());
            } finally {
                dialog.dispose();
            }
        });
    }

    /**
     * The customers as SimpleViewPanel.doExport opens the dialog: the user chooses the export profile
     * 'Liste' (45_exchange.sql), the type csv and the file. The chooser offers the types of the
     * variable EXP_OPTIONS, XML among them; the status is written as its keylist text (ExpKeyList),
     * the date in ISO form (DateFormatRenderer), empty for a customer without one.
     */
    @Test
    void customersAreExportedWithTheProfileListe(@TempDir Path dir) throws Exception {
        final List<String> filters = new ArrayList<>();
        // A one-element array carries the panel out of the event-thread lambda.
        final ViewPanel[] panel = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
            // A customer named Ohne Datum and without a date is added to the model, so the export
            // has a row with an empty date.
            final int row = panel[0].getViewModel().insertRow();
            ViewModels.setValueAt(panel[0].getViewModel(), "Ohne Datum", row, "NAME");
            panel[0].getOptionalJTable().orElseThrow().selectAll();
        });
        final List<String> steps = new ArrayList<>();
        // step plays one user action each time it runs, while the second action shows the dialog
        // and waits in setVisible until it is closed.
        TestUser.whileRunning(() -> step(dir.resolve("liste.csv"), steps, filters), () -> {
            final ExportDialog dialog = new ExportDialog(panel[0], panel[0].getViewModel(), panel[0].getViewContext());
            dialog.setVisible(true);
            dialog.dispose();
        });
        // The chooser offered XML among its types, collected by step.
        assertTrue(filters.contains("XML (Extensible Markup Language) (*.xml)"), filters.toString());
        final List<String> csv = Files.readAllLines(dir.resolve("liste.csv"));
        // The first four lines: the header and the three customers in name order, the status as
        // its text and the date in ISO form.
        assertEquals(List.of("Nr.;Name;Status;Kunde seit", "3;Adler AG;erledigt;2019-11-30", "1;Müller GmbH;offen;2020-03-01",
                "2;Schmidt & Co;in Arbeit;2021-07-15"), csv.subList(0, 4));
        // The added customer comes last with status offen and an empty date field.
        assertTrue(csv.get(4).endsWith(";Ohne Datum;offen;"), csv.get(4));
    }

    /** One user action in the export dialog, its profile list, the file chooser or the log. */
    private static void step(final Path file, final List<String> steps, final List<String> filters) {
        // The first showing dialog this loop recognises gets one action and the method returns;
        // other dialogs are passed over, and only when none was acted on does the ExportDialog
        // loop run.
        for (Window window : Window.getWindows()) {
            if (!window.isShowing() || !(window instanceof Dialog dialog)) {
                continue;
            }
            final List<JFileChooser> choosers = find(dialog, JFileChooser.class);
            if (!choosers.isEmpty()) {
                final JFileChooser chooser = choosers.get(0);
                // Every filter description is collected for the check on XML, and the CSV filter
                // is chosen.
                for (FileFilter filter : chooser.getChoosableFileFilters()) {
                    filters.add(filter.getDescription());
                    if (filter.getDescription().startsWith("CSV")) {
                        chooser.setFileFilter(filter);
                    }
                }
                chooser.setSelectedFile(file.toFile());
                // Approved later so that step returns before the chooser closes.
                SwingUtilities.invokeLater(chooser::approveSelection);
                return;
            }
            if ("Export-Profile".equals(dialog.getTitle())) {
                final JTable profiles = find(dialog, JTable.class).get(0);
                for (int row = 0; row < profiles.getRowCount(); row++) {
                    // The row of the profile Liste is selected before OK.
                    if ("Liste".equals(profiles.getValueAt(row, column(profiles, "NAME")))) {
                        profiles.setRowSelectionInterval(row, row);
                    }
                }
                click(dialog, Labels.okLabel());
                return;
            }
            // The Daten-Export dialog is confirmed with OK.
            if ("Daten-Export".equals(dialog.getTitle())) {
                click(dialog, Labels.okLabel());
                return;
            }
        }
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof ExportDialog dialog) {
                // steps records what was done, so Profile is clicked once and OK once; OK waits
                // until the dialog's title shows the chosen profile Liste.
                if (!steps.contains("Profile")) {
                    steps.add("Profile");
                    click(dialog, "Profile");
                } else if (dialog.getTitle().contains("Liste") && !steps.contains("OK")) {
                    steps.add("OK");
                    // The type combo is the first non-empty combo whose first item is a
                    // GenericExportType.
                    find(dialog, JComboBox.class).stream().filter(box -> ((JComboBox<?>) box).getItemCount() > 0
                            && ((JComboBox<?>) box).getItemAt(0) instanceof ExportDialog.GenericExportType)
                            .findFirst().orElseThrow().setSelectedItem(ExportDialog.GenericExportType.CSV);
                    click(dialog, Labels.okLabel());
                }
            }
        }
    }

    private static void click(final Container container, final String text) {
        // Throws when no button with this text exists, so a missing button fails the step.
        final AbstractButton button = find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
        // later, so that a dialog it opens does not block this step
        SwingUtilities.invokeLater(button::doClick);
    }

    private static int column(final JTable table, final String name) {
        for (int column = 0; column < table.getColumnCount(); column++) {
            if (name.equals(table.getColumnName(column))) {
                return column;
            }
        }
        // -1 when no column has this name; the grid search above tests for it.
        return -1;
    }

    /** The components of the given type inside the container, in depth-first order. */
    private static <T> List<T> find(final Container container, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        // Each component is tested before its children, so a match that is itself a container
        // comes before the matches inside it.
        for (final Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container child) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
