package xcnf.core.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

/** The multiple edit dialog of a view panel sets an enabled column in all selected rows. */
class MultipleEditDialogTest {

    private static ViewContext ctx;

    @BeforeAll
    static void login() {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ctx = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(ctx);
    }

    @AfterAll
    static void logout() {
        ctx.destroy();
    }

    private static Stream<Component> tree(Component component) {
        return component instanceof Container container
                ? Stream.concat(Stream.of(component), Arrays.stream(container.getComponents()).flatMap(MultipleEditDialogTest::tree))
                : Stream.of(component);
    }

    @Test
    void enabledColumnIsSetInAllSelectedRows() {
        final ViewPanel orders = ViewPanelGenerator.generator(ctx).viewName("DEMO_ORDER").generateViewPanel();
        orders.init();
        orders.start();
        final JTable table = orders.getOptionalJTable().orElseThrow();
        table.setRowSelectionInterval(0, 1);
        final MultipleEditDialog dialog = new MultipleEditDialog(orders, null, "Mehrfach", new Dimension(550, 350));
        try {
            final List<Component> components = tree(dialog.getContentPane()).toList();
            final JToggleButton note = components.stream().filter(JToggleButton.class::isInstance).map(JToggleButton.class::cast)
                    .filter(button -> "Bemerkung".equals(button.getText())).findFirst().orElseThrow();
            components.forEach(c -> System.out.println("C " + c.getClass().getName() + " " + (c instanceof JTextComponent t ? t.getText() : "")));
            note.doClick();
            dialog.doOK();
        } finally {
            dialog.dispose();
        }
        final ViewModel model = orders.getViewModel();
        final int[] rows = { table.convertRowIndexToModel(0), table.convertRowIndexToModel(1) };
        assertEquals("Sammelnotiz", ViewModels.getValueAt(model, rows[0], "NOTE", String.class));
        assertEquals("Sammelnotiz", ViewModels.getValueAt(model, rows[1], "NOTE", String.class));
    }
}
