/*
 * Drives the UPDATER editor of the settings view end to end through Swing. It logs in as demo,
 * opens APP_VIEW_SETTINGS on the APP_ITEM_DEMO row and opens the "..." dialog of its
 * XJConfigurable. It unticks the dialog's checkbox, confirms, commits and checks the JSON stored
 * in XCNF_VIEW. A second login then commits an edit in APP_ITEM_DEMO, whose failure message shows
 * the stored updater was used. The UPDATER text read at the start is written back in the last
 * finally block, so the seeded value survives for other tests. Both tests wait for the modal
 * dialog through awaitDialog, which polls from the test thread.
 */
package xcnf.core.configurable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.app.view.ReportedFailures;
import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** The updater setting of APP_ITEM_DEMO, edited in the demo view APP_VIEW_SETTINGS of 40_app.sql. */
class ConfigurableSettingEditorTest {

    /**
     * Created once in the BeforeAll method and used to read and restore UPDATER outside any
     * ViewContext, so these queries do not depend on a login.
     */
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void pointAtTestDatabase() {
        jdbc = new JdbcTemplate(TestDatabase.dataSource());
        // Set before XCNFSettings.configureSafely, so that call can already see the test database
        // name.
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
    }

    @Test
    void updaterSettingIsEditedInTheEditorOfItsClassAndApplied() throws Exception {
        // Kept to be written back at the very end, whatever happens in between.
        final String given = jdbc.queryForObject("select UPDATER from XCNF_VIEW where VIEW_NAME='APP_ITEM_DEMO'", String.class);
        final ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        Global.setViewContext(ctx);
        final JFrame frame = new JFrame();
        try {
            // One-element arrays let lambdas run on the event thread hand their results back.
            // invokeAndWait returns only after the lambda has run, so the test thread reads the
            // assigned values.
            final SimpleViewPanel[] settings = new SimpleViewPanel[1];
            final XJConfigurable[] component = new XJConfigurable[1];
            SwingUtilities.invokeAndWait(() -> {
                settings[0] = (SimpleViewPanel) ViewPanelGenerators.generateViewPanel(ctx, "APP_VIEW_SETTINGS", false);
                frame.add(settings[0].getComponent());
                frame.setSize(900, 600);
                frame.setVisible(true);
                // Selecting the row makes the editor show the UPDATER value of APP_ITEM_DEMO
                // rather than some other view's.
                ViewPanels.selectModelRowOf(settings[0], ViewModels.findRowByValue(settings[0].getViewModel(), "VIEW_NAME", "APP_ITEM_DEMO"));
            });
            // the user works in this window (windows of earlier tests closed)
            SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows()).filter(window -> window != frame).forEach(Window::dispose));
            // Up to 200 tries at 50 ms each, about 10 seconds, for the frame to get the focus; the
            // assertion after the loop fails if it never does.
            for (int i = 0; i < 200 && !frame.isFocused(); i++) {
                SwingUtilities.invokeAndWait(() -> {
                    frame.toFront();
                    frame.requestFocus();
                });
                Thread.sleep(50);
            }
            assertTrue(frame.isFocused());
            // Takes the first showing XJConfigurable in the frame, the one bound to the selected
            // row.
            SwingUtilities.invokeAndWait(() -> component[0] = (XJConfigurable) ReportedFailures.descendants(frame)
                    .filter(c -> c instanceof XJConfigurable && c.isShowing()).findFirst().orElseThrow());

            // the user clicks "..." at once (the text area never had the focus), in the editor of
            // CollectionKeywordColumnUpdater drops the explicit column (its default STICHWOERTER applies), OK, Save
            SwingUtilities.invokeLater(((JButton) component[0].getComponent(1))::doClick);
            // Returns once the dialog is showing, so the lookups below find its checkbox and
            // option pane.
            final JDialog dialog = awaitDialog();
            SwingUtilities.invokeAndWait(() -> {
                final JCheckBox setColumnName = (JCheckBox) ReportedFailures.descendants(dialog)
                        .filter(JCheckBox.class::isInstance).findFirst().orElseThrow();
                // The stored setting names its column explicitly, so the checkbox starts ticked;
                // clicking it drops that column.
                assertTrue(setColumnName.isSelected());
                setColumnName.doClick();
                ((JOptionPane) ReportedFailures.descendants(dialog).filter(JOptionPane.class::isInstance).findFirst().orElseThrow())
                        .setValue(JOptionPane.OK_OPTION);
            });
            // An empty invokeAndWait lets the events queued by closing the dialog run first, so
            // the editor holds the new text before the commit.
            SwingUtilities.invokeAndWait(() -> { });
            SwingUtilities.invokeAndWait(settings[0]::doCommit);
            // classConfig is empty because the unticked column is no longer written.
            assertEquals("{\"className\":\"xcnf.core.app.view.updater.CollectionKeywordColumnUpdater\",\"classConfig\":{}}",
                    jdbc.queryForObject("select UPDATER from XCNF_VIEW where VIEW_NAME='APP_ITEM_DEMO'", String.class));
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
            // Destroyed before the second login, so the check below runs in a fresh context.
            ctx.destroy();
        }

        // applied: the updater of APP_ITEM_DEMO writes the keywords of its default column (its Oracle MERGE fails on PostgreSQL)
        final ViewContext later = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(later);
        try {
            final SimpleViewPanel items = (SimpleViewPanel) ViewPanelGenerators.generateViewPanel(later, "APP_ITEM_DEMO", false);
            // Puts the keyword set {102} into STICHWOERTER of row 1, which the commit hands to the
            // updater.
            ViewModels.setValueAt(items.getViewModel(), new LinkedHashSet<>(List.of(102)), 1, "STICHWOERTER");
            // The expected SQL error comes from the updater's own statement, which shows that the
            // stored updater class, not another one, handled the commit.
            assertTrue(ReportedFailures.reportedFailureOf(items::doCommit).contains("syntax error at or near \"DELETE\""));
        } finally {
            later.destroy();
            // Runs after the context is destroyed and even if an assertion failed.
            jdbc.update("update XCNF_VIEW set UPDATER=? where VIEW_NAME='APP_ITEM_DEMO'", given);
        }
    }

    /** "..." on a text that is no configuration (a plain class name), OK with no class chosen: the text stays. */
    @Test
    void okWithNoClassChosenLeavesTheText() throws Exception {
        final XJConfigurable component = new XJConfigurable();
        // A bare class name is text the editor cannot read as a configuration.
        component.setValue("xcnf.core.view.updater.InsertUpdater");
        SwingUtilities.invokeLater(((JButton) component.getComponent(1))::doClick);
        final JDialog dialog = awaitDialog();
        SwingUtilities.invokeAndWait(() -> ((JOptionPane) ReportedFailures.descendants(dialog).filter(JOptionPane.class::isInstance)
                .findFirst().orElseThrow()).setValue(JOptionPane.OK_OPTION));
        // Drains the events queued by closing the dialog before the text is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("xcnf.core.view.updater.InsertUpdater", component.getTextArea().getText());
    }

    /**
     * Polls the open windows up to 100 times at 50 ms, about 5 seconds. It returns the first
     * showing JDialog, or throws an AssertionError so the test fails instead of hanging.
     */
    private static JDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            final Optional<JDialog> shown = Stream.of(Window.getWindows())
                    .filter(window -> window instanceof JDialog && window.isShowing()).map(JDialog.class::cast).findFirst();
            if (shown.isPresent()) {
                return shown.get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no editor dialog");
    }

}
