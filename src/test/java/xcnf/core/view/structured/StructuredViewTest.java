/*
 * Tests the structured view DEMO_ITEM, whose rows carry the columns of their type's own table:
 * reading and storing type-specific columns, inserting an item with a sequence number and changing
 * its type after the save, opening with no data, and choosing the types in the menu entry's choice
 * dialog as the demo user and as a guest. A Swing Timer stands in for the user: every 100 ms on
 * the event thread it looks for a showing ChoiceDialog, records its row count and confirms or
 * closes it, while generateViewFrame runs on the test thread. The timer, and the guest context
 * where one is used, are released in finally blocks.
 */
package xcnf.core.view.structured;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.editor.ChoiceDialog;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** The structured demo view DEMO_ITEM of 24_structured.sql: articles with the columns of their type's table. */
class StructuredViewTest extends DemoSession {

    @Test
    void structuredViewShowsAndStoresTheColumnsOfEachType() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_ITEM").generateViewFrame();
        assertInstanceOf(StructuredViewPanel.class, frame.getViewPanel());
        final ViewModel items = frame.getViewPanel().getViewModel();
        // Two items in total; the book row has an AUTHOR from its type's table and a null MINUTES.
        assertEquals(2, items.getRowCount());
        final int faust = ViewModels.findRowByValue(items, "NAME", "Faust");
        assertEquals("Goethe", ViewModels.getValueAt(items, faust, "AUTHOR", String.class));
        assertNull(items.getValueAt(faust, items.findColumn("MINUTES")));

        // The changed author stays in the model until the save below, which also stores the
        // inserted row.
        ViewModels.setValueAt(items, "J. W. Goethe", faust, "AUTHOR");
        // "+": the new article takes its number and the base type, whose change waits until the row is saved
        final int film = items.insertRow();
        final int id = ViewModels.getValueAt(items, film, "ITEM_ID", Integer.class);
        // The message carries the actual ID in case the sequence has produced a number below 100.
        assertTrue(id >= 100, "sequence DEMO_ITEM_SEQ starts with 100: " + id);
        assertEquals(1, ViewModels.getValueAt(items, film, "ITEM_TYPE", Integer.class));
        // The type is not editable on the unsaved row, matching the comment above.
        assertFalse(items.isCellEditable(film, items.findColumn("ITEM_TYPE")));
        ViewModels.setValueAt(items, "Nosferatu", film, "NAME");
        items.save(true);
        // the type "Film" typed into the saved row, on the event thread as by the table, stores its DEMO_FILM row
        final int saved = ViewModels.findRowByValue(items, "ITEM_ID", id);
        assertTrue(items.isCellEditable(saved, items.findColumn("ITEM_TYPE")));
        SwingUtilities.invokeAndWait(() -> ViewModels.setValueAt(items, 4, saved, "ITEM_TYPE"));
        // The row is looked up by ID again after the type change before MINUTES, a column of type
        // 4, is written.
        ViewModels.setValueAt(items, 94, ViewModels.findRowByValue(items, "ITEM_ID", id), "MINUTES");
        items.save(true);
        // Reads the stored values back from the tables: the book with ID 1 has the new author, and
        // the joined film row holds the name, type 4 and 94 minutes.
        assertEquals("J. W. Goethe", jdbc.queryForObject("select AUTHOR from DEMO_BOOK where ITEM_ID = 1", String.class));
        assertEquals("Nosferatu|4|94", jdbc.queryForObject("select I.NAME || '|' || I.ITEM_TYPE || '|' || F.MINUTES from DEMO_ITEM I join DEMO_FILM F on F.ITEM_ID = I.ITEM_ID where I.ITEM_ID = ?", String.class, id));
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
        // Splits the menu entry at each '|' and takes field 4, which is passed below as the view
        // modifier.
        final String modifier = menu.getProperty("menu.strukturTypen").split("\\|")[4];
        final AtomicInteger shown = new AtomicInteger();
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows())
                .filter(window -> window instanceof ChoiceDialog && window.isShowing()).findFirst().ifPresent(dialog -> {
                    // The row count is recorded before any change, so it counts the types the
                    // dialog offered.
                    final JTable types = find(dialog, JTable.class);
                    shown.set(types.getRowCount());
                    ViewModels.setValueAt((ViewModel) types.getModel(), false,
                            ViewModels.findRowByValue((ViewModel) types.getModel(), "Symbol", "Film"), "SEL");
                    // The first showing JButton of the dialog is OK, as the helper's comment
                    // states.
                    find(dialog, JButton.class).doClick();
                }));
        user.start();
        final ViewModel items;
        try {
            // Runs on the test thread while the timer answers the choice dialog on the event
            // thread.
            items = ViewFrameGenerator.generator(ctx).viewName("DEMO_ITEM").viewModifier(modifier).generateViewFrame()
                    .getViewPanel().getViewModel();
        } finally {
            user.stop();
        }
        assertEquals(2, shown.get()); // "Buch" and "Film", not the base type
        // With "Film" unticked, the base model's type code is 2, AUTHOR is model column 3 and
        // MINUTES is absent.
        assertEquals(2, ((AbstractStructuredViewModel) items.getBaseModel()).getTypeCode());
        assertEquals(3, items.findColumn("AUTHOR"));
        assertEquals(-1, items.findColumn("MINUTES"));
    }

    @Test
    void typeChoiceOffersTheGuestTheTypesHeMayView() throws Exception {
        // "Artikel nach Typen" as gast, who may only view the types: he presses OK, or closes an empty choice
        final Properties menu = new Properties();
        menu.load(StructuredViewTest.class.getResourceAsStream("/xcnf.properties"));
        // A separate context for the guest, destroyed in the finally block after the frame is
        // generated.
        final ViewContext guest = XLogin.doLogin(2, "gast", "gast");
        final AtomicInteger shown = new AtomicInteger();
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows())
                .filter(window -> window instanceof ChoiceDialog && window.isShowing()).findFirst().ifPresent(dialog -> {
                    shown.set(find(dialog, JTable.class).getRowCount());
                    // Confirms when the choice has rows and disposes an empty dialog otherwise, so
                    // the test can finish either way.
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
        // Walks the children depth-first and returns the first showing component of the type,
        // descending into containers; null when none is found.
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
