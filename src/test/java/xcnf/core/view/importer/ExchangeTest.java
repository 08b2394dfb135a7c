/*
 * Drives the demo exchange's export and import through their dialogs. The user helper runs a job
 * while TestUser calls step, which plays the user: it picks the temp folder in any file chooser
 * and confirms each compare dialog, noting its title and row count. The test exports, edits the
 * order file on disk, imports it, and checks the noted dialogs and the database. The finally block
 * restores the demo orders for later tests.
 */
package xcnf.core.view.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xcnf.core.Labels;
import xcnf.core.DemoSession;
import xcnf.core.TestUser;
import xcnf.core.view.export.ExchangeExport;

/** The demo exchange KUNDEN_AUFTRAEGE of 45_exchange.sql, as the menu entries export and import it. */
class ExchangeTest extends DemoSession {

    @Test
    void exchangeIsExportedToAFolderChangedAndImportedWithTheCompareDialog(@TempDir Path dir) throws Exception {
        final List<String> compared = new ArrayList<>();
        user(dir, compared, () -> new ExchangeExport(ctx, "KUNDEN_AUFTRAEGE", null).doExport());
        final Path orders = dir.resolve("Auftraege.xml");
        // The ampersand in the customer name must appear escaped as &amp; in the exported XML
        // text.
        assertTrue(Files.readString(dir.resolve("Kunden.xml")).contains("Schmidt &amp; Co"));
        // the user changes the note of order 3 and adds order 4
        Files.writeString(orders, Files.readString(orders).replace("<c>Eilt</c>", "<c>Sehr eilig</c>")
                .replace("</data>", "<row><c>4</c><c>2</c><c>12.12.2024, 00:00:00</c><c>9,5</c><c>Neu</c></row></data>"));
        // The finally block undoes both changes even when the import or an assertion fails.
        try {
            user(dir, compared, () -> new ExchangeImport(ctx, "KUNDEN_AUFTRAEGE", null).doImport());
            // customers unchanged; orders: order 3 old and new, order 4 new
            assertEquals(List.of("Import: Kunden 0", "Import: Bestellungen 3"), compared);
            assertEquals("Sehr eilig", jdbc.queryForObject("select NOTE from DEMO_ORDER where ORDER_ID=3", String.class));
            assertEquals(9.5, jdbc.queryForObject("select AMOUNT from DEMO_ORDER where ORDER_ID=4", Double.class));
        } finally {
            jdbc.update("delete from DEMO_ORDER where ORDER_ID=4");
            jdbc.update("update DEMO_ORDER set NOTE='Eilt' where ORDER_ID=3");
        }
    }

    /**
     * Runs the job on the event thread while a user chooses the folder in the file chooser and
     * confirms each compare dialog, noting its title and row count.
     */
    private static void user(final Path dir, final List<String> compared, final TestUser.Job job) throws Exception {
        TestUser.whileRunning(() -> step(dir, compared), job);
    }

    /**
     * Makes at most one action per call and returns right after it; a file chooser in a window is
     * handled before a compare dialog.
     */
    private static void step(final Path dir, final List<String> compared) {
        for (Window window : Window.getWindows()) {
            // Window.getWindows also lists windows that are hidden or disposed, so only those
            // showing are handled.
            if (!window.isShowing()) {
                continue;
            }
            final List<JFileChooser> choosers = findAll(window, JFileChooser.class);
            if (!choosers.isEmpty()) {
                choosers.get(0).setSelectedFile(dir.toFile());
                // The approval is queued with invokeLater, so a modal dialog that it opens does
                // not block this step.
                SwingUtilities.invokeLater(choosers.get(0)::approveSelection);
                return;
            }
            if (window instanceof ExchangeImportDialog dialog) {
                compared.add(dialog.getTitle() + " " + findAll(dialog, JTable.class).get(0).getRowCount());
                for (AbstractButton button : findAll(dialog, AbstractButton.class)) {
                    // The OK button is found by the label text from Labels.okLabel, then clicked
                    // later on the event thread.
                    if (Labels.okLabel().equals(button.getText())) {
                        SwingUtilities.invokeLater(button::doClick);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Collects every descendant of the type depth-first, without the container itself.
     */
    private static <T> List<T> findAll(final Container container, final Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                result.add(type.cast(component));
            }
            if (component instanceof Container inner) {
                result.addAll(findAll(inner, type));
            }
        }
        return result;
    }
}
