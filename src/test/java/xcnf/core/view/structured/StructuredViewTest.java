package xcnf.core.view.structured;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.TestDatabase;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.editor.ChoiceDialog;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** The structured demo view DEMO_ITEM of 24_structured.sql: articles with the columns of their type's table. */
class StructuredViewTest {

    private static ViewContext ctx;
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void login() {
        jdbc = new JdbcTemplate(TestDatabase.dataSource());
        ctx = TestDatabase.loginDemo();
    }

    @AfterAll
    static void logout() {
        ctx.destroy();
    }

    @Test
    void structuredViewShowsAndStoresTheColumnsOfEachType() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_ITEM").generateViewFrame();
        assertInstanceOf(StructuredViewPanel.class, frame.getViewPanel());
        final ViewModel items = frame.getViewPanel().getViewModel();
        assertEquals(2, items.getRowCount());
        final int faust = ViewModels.findRowByValue(items, "NAME", "Faust");
        assertEquals("Goethe", ViewModels.getValueAt(items, faust, "AUTHOR", String.class));
        assertNull(items.getValueAt(faust, items.findColumn("MINUTES")));

        ViewModels.setValueAt(items, "J. W. Goethe", faust, "AUTHOR");
        final int film = items.insertRow();
        ViewModels.setValueAt(items, 3, film, "ITEM_ID");
        ViewModels.setValueAt(items, "Nosferatu", film, "NAME");
        ViewModels.setValueAt(items, 4, film, "ITEM_TYPE");
        ViewModels.setValueAt(items, 94, film, "MINUTES");
        items.save(true);
        assertEquals("J. W. Goethe", jdbc.queryForObject("select AUTHOR from DEMO_BOOK where ITEM_ID = 1", String.class));
        assertEquals(94, jdbc.queryForObject("select MINUTES from DEMO_FILM F join DEMO_ITEM I on I.ITEM_ID = F.ITEM_ID where I.NAME = 'Nosferatu'", Integer.class));
    }

    @Test
    void structuredViewOpensWithoutData() throws Exception {
        // As insertAndOpenXCnfViewFrameRow opens it: the query must stay valid SQL and return no rows.
        final ViewModel items = ViewPanelGenerator.generator(ctx).viewName("DEMO_ITEM")
                .viewModifier("noData true").noData().generateViewPanel().getViewModel();
        items.refresh();
        assertEquals(0, items.getRowCount());
    }

    @Test
    void typeChoiceOfTheMenuEntryGivesTheStructure() throws Exception {
        // "Artikel nach Typen": the user unticks "Film" in the choice dialog of the leaf types and presses OK
        final Properties menu = new Properties();
        menu.load(StructuredViewTest.class.getResourceAsStream("/xcnf.properties"));
        final String modifier = menu.getProperty("menu.strukturTypen").split("\\|")[4];
        final AtomicInteger shown = new AtomicInteger();
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows())
                .filter(window -> window instanceof ChoiceDialog && window.isShowing()).findFirst().ifPresent(dialog -> {
                    final JTable types = find(dialog, JTable.class);
                    shown.set(types.getRowCount());
                    ViewModels.setValueAt((ViewModel) types.getModel(), false,
                            ViewModels.findRowByValue((ViewModel) types.getModel(), "Symbol", "Film"), "SEL");
                    find(dialog, JButton.class).doClick();
                }));
        user.start();
        final ViewModel items;
        try {
            items = ViewFrameGenerator.generator(ctx).viewName("DEMO_ITEM").viewModifier(modifier).generateViewFrame()
                    .getViewPanel().getViewModel();
        } finally {
            user.stop();
        }
        assertEquals(2, shown.get()); // "Buch" and "Film", not the base type
        assertEquals(2, ((AbstractStructuredViewModel) items.getBaseModel()).getTypeCode());
        assertEquals(3, items.findColumn("AUTHOR"));
        assertEquals(-1, items.findColumn("MINUTES"));
    }

    @Test
    void typeChoiceOffersTheGuestTheTypesHeMayView() throws Exception {
        // "Artikel nach Typen" as gast, who may only view the types: he presses OK, or closes an empty choice
        final Properties menu = new Properties();
        menu.load(StructuredViewTest.class.getResourceAsStream("/xcnf.properties"));
        final ViewContext guest = XLogin.doLogin(2, "gast", "gast");
        final AtomicInteger shown = new AtomicInteger();
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows())
                .filter(window -> window instanceof ChoiceDialog && window.isShowing()).findFirst().ifPresent(dialog -> {
                    shown.set(find(dialog, JTable.class).getRowCount());
                    if (shown.get() > 0) {
                        find(dialog, JButton.class).doClick();
                    } else {
                        dialog.dispose();
                    }
                }));
        user.start();
        try {
            ViewFrameGenerator.generator(guest).viewName("DEMO_ITEM").viewModifier(menu.getProperty("menu.strukturTypen").split("\\|")[4])
                    .generateViewFrame();
        } finally {
            user.stop();
            guest.destroy();
        }
        assertEquals(2, shown.get()); // "Buch" and "Film"
    }

    /** the first showing component of the type: the OK button comes first in the choice dialog */
    private static <C extends Component> C find(final Container root, final Class<C> type) {
        for (final Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing()) {
                return type.cast(c);
            }
            if (c instanceof Container k && find(k, type) != null) {
                return find(k, type);
            }
        }
        return null;
    }
}
