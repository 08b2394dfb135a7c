/*
 * Drives the import wizard of a view panel through TestUser. Each call to step plays one user
 * action. It closes a message dialog, noting the text and switching to cancel; otherwise it fills
 * the empty visible text fields with the file path and clicks the next enabled wizard button. The
 * static cancel flag chooses between cancelling and going forward, and each test sets it first.
 * The first test checks which importer the view's import action creates; the second builds the
 * importer from a JSON config and checks the column mapping and that no rows were kept.
 */
package xcnf.core.view.importer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import iowizard.ui.importwizard.ImportWizardDialog;
import xcnf.core.DemoSession;
import xcnf.core.TestUser;
import xcnf.core.configurable.ConfigTypeImporter;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.panel.ViewPanel;

/** The import wizard of a view panel reads a CSV file and maps its columns by name. */
class ImportWizardTest extends DemoSession {

    /**
     * Shared by both tests and by step, which turns it on after any message; each test sets it
     * first so neither depends on the value the other left.
     */
    private static final AtomicBoolean cancel = new AtomicBoolean();

    @Test
    void importActionOfTheViewMetadataOpensTheWizard(@TempDir Path dir) throws Exception {
        // as XApplicationModel.doClickImportOnViewPanel("DEMO_ORDER"): the panel's import runs DEMO_ORDER's IMPORT_ACTION
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
        cancel.set(true); // the user cancels on the wizard's first page
        final List<String> messages = new ArrayList<>();
        final List<Importer> importer = new ArrayList<>();
        // Each step notes whether a wizard is showing before it acts; the CSV path is never
        // created, since the first page is cancelled.
        TestUser.whileRunning(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof ImportWizardDialog && window.isShowing()) {
                    messages.add("wizard");
                }
            }
            step(dir.resolve("keine.csv"), messages);
        }, () -> importer.add(panel.doImport(false)));
        assertInstanceOf(BufferedViewImporterWizard.class, importer.get(0));
        assertTrue(messages.contains("wizard"), messages.toString());
    }

    @Test
    void wizardMapsCsvColumnsOfOrders(@TempDir Path dir) throws Exception {
        cancel.set(false);
        final Path csv = dir.resolve("auftraege.csv");
        // Semicolon-separated CSV with a header row and two data rows whose headers match view
        // column names.
        Files.writeString(csv, "CUSTOMER_ID;AMOUNT;NOTE\n2;10;Import eins\n3;20;Import zwei\n");
        final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
        // The importer is built from JSON naming the class and an empty classConfig; orElseThrow
        // fails the test if none is created.
        final Importer importer = ConfigTypeImporter.newImporterInstanceFrom(new ConfigTypeImporter(), panel,
                "{\"className\": \"xcnf.core.view.importer.wizard.BufferedViewImporterWizard\", \"classConfig\": {}}").orElseThrow();

        final List<String> messages = new ArrayList<>();
        TestUser.whileRunning(() -> step(csv, messages), importer::doImport);
        // The file's columns CUSTOMER_ID, AMOUNT, NOTE were mapped by name onto the view columns 1, 3, 4.
        assertEquals("[1, 3, 4]", java.util.Arrays.toString(importer.getImportIndex()[0]));
        // Writing goes through the Oracle staging tables DEMO_ORDER_IMP (sequence.currval, DUAL);
        // PostgreSQL refuses it, the wizard reports it and rolls back.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Import abgebrochen")), messages.toString());
        // No note starting with Import remains, so neither CSV row was kept.
        assertEquals(0, jdbc.queryForObject("select count(*) from DEMO_ORDER where NOTE like 'Import%'", Integer.class));
    }

    /** One user action: closes a message, fills in the source file, or goes on in the wizard. */
    private static void step(final Path csv, final List<String> messages) {
        // Messages come first: the dialog is closed, its text recorded and cancel set, so after
        // any message the wizard is cancelled rather than continued.
        for (Window window : Window.getWindows()) {
            if (!window.isShowing()) {
                continue;
            }
            final JOptionPane pane = find(window, JOptionPane.class);
            if (window instanceof JDialog && pane != null) {
                messages.add(String.valueOf(pane.getMessage()));
                cancel.set(true);
                window.dispose();
                return;
            }
        }
        for (Window window : Window.getWindows()) {
            if (window instanceof ImportWizardDialog wizard && window.isShowing()) {
                for (JTextField field : findAll(wizard, JTextField.class)) {
                    // Only empty fields that are showing get the path, so values already filled in
                    // are kept.
                    if (field.isShowing() && field.getText().isEmpty()) {
                        field.setText(csv.toString());
                    }
                }
                // Labels are tried in order, so Fertigstellen is clicked only when no enabled
                // button labelled Weiter > is found.
                for (String label : cancel.get() ? List.of("Abbrechen") : List.of("Weiter >", "Fertigstellen")) {
                    for (AbstractButton button : findAll(wizard, AbstractButton.class)) {
                        if (label.equals(button.getText()) && button.isEnabled()) {
                            // Clicked later: a message shown by the click must not block this step.
                            SwingUtilities.invokeLater(button::doClick);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first match in depth-first order, or null when there is none.
     */
    private static <T> T find(final Container container, final Class<T> type) {
        final List<T> all = findAll(container, type);
        return all.isEmpty() ? null : all.get(0);
    }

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
