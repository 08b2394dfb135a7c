package xcnf.core.view.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.DateValue;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

/** The select dialog of the demo customers, built as the view panel's select button builds it. */
class SelectDialogTest {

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

    private static ViewPanel customers() {
        ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
        panel.init();
        panel.start();
        return panel;
    }

    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static void pressOk(SelectDialog dialog) {
        find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> button.getText().trim().equals(Labels.okLabel()))
                .findFirst().orElseThrow().doClick();
    }

    private static void press(SelectDialog dialog, String label) {
        find(dialog.getContentPane(), AbstractButton.class).stream()
                .filter(button -> button.getText().trim().equals(label))
                .findFirst().orElseThrow().doClick();
    }

    private static List<String> names(ViewModel model) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            names.add(ViewModels.getValueAt(model, row, "NAME", String.class));
        }
        return names;
    }

    /** Sets text with wildcard, date range and keylist choice as the select pane's fields do. */
    private static void enterCriteria(SimpleSelectDialogPanel dialogPanel) {
        ViewModel model = dialogPanel.getViewPanel().getViewModel();
        SelectModel criteria = dialogPanel.getSelectModel();
        DateValue range = new DateValue();
        range.setVon("01.01.2019");
        range.setBis("31.12.2020");
        Object[][] values = {{"NAME", "%e%"}, {"SINCE", range}, {"STATUS_NR", "(1,2)"}};
        for (Object[] value : values) {
            int column = model.findColumn((String) value[0]);
            criteria.setValueAt(value[1], 0, column);
            criteria.setValueAt(true, 1, column);
        }
    }

    @Test
    void criteriaOfSeveralColumnsReloadTheViewAndEmptyCriteriaLoadAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = customers();
            SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", dialogPanel);
            enterCriteria(dialogPanel);
            press(dialog, Labels.okLabel());
            assertEquals(List.of("Müller GmbH"), names(panel.getViewModel()));

            press(dialog, Labels.allOffLabel());
            press(dialog, Labels.okLabel());
            assertEquals(List.of("Adler AG", "Müller GmbH", "Schmidt & Co"), names(panel.getViewModel()));
        });
    }

    @Test
    void namedSelectionIsSavedAndReadBack() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
        jdbc.update("insert into XCNF_SEARCH_PREFERENCES (ID, CONTEXT, NAME, CREATOR) values (77, 'DEMO_CUSTOMER', 'Test', 1)");
        SwingUtilities.invokeAndWait(() -> {
            SimpleSelectDialogPanel saving = (SimpleSelectDialogPanel) customers().getSelectDialogPanel(null, true, false);
            enterCriteria(saving);
            // as SelectDialog.storeCriteria does for the chosen selection
            saving.setContext(77, false);
            saving.save();
        });
        assertEquals(List.of("NAME", "SINCE", "STATUS_NR"), jdbc.queryForList("select CRITERIA_NAME from XCNF_SELECT_CRITERIA"
                + " where CONTEXT_NR=77 and IS_ENABLED=1 and CRITERIA_NAME not like '$%' order by 1", String.class));
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = customers();
            SimpleSelectDialogPanel loading = (SimpleSelectDialogPanel) panel.getSelectDialogPanel(null, true, false);
            SelectDialog dialog = new SelectDialog(null, "DEMO_CUSTOMER", loading);
            // as SelectDialog.loadCriteria does
            loading.setContext(77, true);
            press(dialog, Labels.okLabel());
            assertEquals(List.of("Müller GmbH"), names(panel.getViewModel()));
        });
    }
}
