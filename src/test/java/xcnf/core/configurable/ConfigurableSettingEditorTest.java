package xcnf.core.configurable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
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
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.SimpleViewPanel;

/** The updater setting of APP_ITEM_DEMO, edited in the demo view APP_VIEW_SETTINGS of 40_app.sql. */
class ConfigurableSettingEditorTest {

    private static JdbcTemplate jdbc;

    @BeforeAll
    static void pointAtTestDatabase() {
        jdbc = new JdbcTemplate(TestDatabase.dataSource());
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
    }

    @Test
    void updaterSettingIsEditedInTheEditorOfItsClassAndApplied() throws Exception {
        final String given = jdbc.queryForObject("select UPDATER from XCNF_VIEW where VIEW_NAME='APP_ITEM_DEMO'", String.class);
        final ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        Global.setViewContext(ctx);
        try {
            final SimpleViewPanel settings = (SimpleViewPanel) ViewPanelGenerators.generateViewPanel(ctx, "APP_VIEW_SETTINGS", false);
            final ViewModel model = settings.getViewModel();
            final int row = ViewModels.findRowByValue(model, "VIEW_NAME", "APP_ITEM_DEMO");
            final int column = ViewModels.findColumn(model, "UPDATER");
            final MaskField field = ((EditDesc) model.getColumnDesc(column)).createDataField();
            field.setModel(model, column);
            field.loadValue(row);
            final XJConfigurable component = (XJConfigurable) field.getComponent();

            // the button opens the editor of CollectionKeywordColumnUpdater; its column is set to NAME
            SwingUtilities.invokeLater(((JButton) component.getComponent(1))::doClick);
            final JDialog dialog = awaitDialog();
            SwingUtilities.invokeAndWait(() -> {
                final JTextField columnName = (JTextField) ReportedFailures.descendants(dialog)
                        .filter(c -> c instanceof JTextField && SwingUtilities.getAncestorOfClass(JComboBox.class, c) == null)
                        .findFirst().orElseThrow();
                assertEquals("STICHWOERTER", columnName.getText());
                columnName.setText("NAME");
                ((JOptionPane) ReportedFailures.descendants(dialog).filter(JOptionPane.class::isInstance).findFirst().orElseThrow())
                        .setValue(JOptionPane.OK_OPTION);
            });
            SwingUtilities.invokeAndWait(() -> { });
            model.setValueAt(component.getTextArea().getText(), row, column);
            SwingUtilities.invokeAndWait(settings::doCommit);
            assertTrue(jdbc.queryForObject("select UPDATER from XCNF_VIEW where VIEW_NAME='APP_ITEM_DEMO'", String.class)
                    .contains("\"columnName\":\"NAME\""));
        } finally {
            ctx.destroy();
        }

        // applied: the updater of APP_ITEM_DEMO now takes a change of NAME for its list of related ids
        final ViewContext later = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(later);
        try {
            final SimpleViewPanel items = (SimpleViewPanel) ViewPanelGenerators.generateViewPanel(later, "APP_ITEM_DEMO", false);
            ViewModels.setValueAt(items.getViewModel(), "Messstelle Ost", 0, "NAME");
            assertTrue(ReportedFailures.reportedFailureOf(items::doCommit).contains("Cannot cast java.lang.String to java.lang.Iterable"));
        } finally {
            later.destroy();
            jdbc.update("update XCNF_VIEW set UPDATER=? where VIEW_NAME='APP_ITEM_DEMO'", given);
        }
    }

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
