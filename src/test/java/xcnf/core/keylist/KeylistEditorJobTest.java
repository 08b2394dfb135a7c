/*
 * Drives the keylist editor of the customers' STATUS_NR column as a user would, and checks how the
 * editor reads its parameter strings. The first test opens the customer frame, starts editing a
 * cell, picks a status from the editor's list by typed prefix, commits the edit, saves, and checks
 * the stored key in the database, putting status 1 back in finally. The other two build editors on
 * the event thread and check which keylist and selector a parameter string yields.
 */
package xcnf.core.keylist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.app.XCNFSettings;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** The status of the customers (menu "Kunden") is chosen in the list of its keylist editor, as in 20_views.sql. */
class KeylistEditorJobTest extends DemoSession {

    @Test
    void statusIsChosenFromTheFilteredListAndStoredAsKey() throws Exception {
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewFrame();
        final JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        final ViewModel model = (ViewModel) table.getModel();
        // The row is found by its name, so the test does not depend on the row order of the model.
        final int row = ViewModels.findRowByStringValue(model, "NAME", "Müller GmbH");
        final int status = model.findColumn("STATUS_NR");
        final KeylistEditor<?> editor = assertInstanceOf(KeylistEditor.class, model.getColumnDesc(status).getEditor());
        // editCellAt takes view indices, so the model row and column are converted first; sorting
        // or moved columns would otherwise target the wrong cell.
        assertTrue(table.editCellAt(table.convertRowIndexToView(row), table.convertColumnIndexToView(status),
                new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit")));
        try {
            // the arrow opens the list on the current entry
            editor.changeState();
            final KeylistList list = editor.getKeylistList();
            assertEquals("offen", list.getSelectedValue());
            // typed text (with the wildcard the editor appends) filters the list; the empty entry leads
            list.select("erl" + XCNFSettings.getInstance().getWildcardString());
            // Two entries remain, the leading empty one and erledigt, and the match is selected
            // rather than the empty entry.
            assertEquals(2, list.getModel().getSize());
            assertEquals("erledigt", list.getSelectedValue());
            // The list is closed first; only then does the table's cell editor commit, and
            // stopCellEditing must report success.
            editor.stopEdt(false);
            assertTrue(table.getCellEditor().stopCellEditing());
            // The model holds the key 3 as a Long, the key type of this keylist column, not the
            // text erledigt.
            assertEquals(3L, model.getValueAt(row, status));
            model.save(true);
            // The saved row is read back from the table itself, where the key arrives as an
            // Integer.
            assertEquals(3, jdbc.queryForObject("select STATUS_NR from DEMO_CUSTOMER where NAME = 'Müller GmbH'", Integer.class));
        } finally {
            // Puts back status 1, offen, even when an assertion fails, so later tests see the
            // seeded value.
            jdbc.update("update DEMO_CUSTOMER set STATUS_NR = 1 where NAME = 'Müller GmbH'");
        }
    }

    @Test
    void keylistNamedRightBeforeTheColonTakesASelectorWrittenAsOneToken() throws Exception {
        // on the event thread, as the program builds its editors
        SwingUtilities.invokeAndWait(() -> {
            final KeylistEditor<?> editor = new KeylistEditor<>();
            editor.setViewContext(ctx);
            // The keylist name stands right before the colon, and {i} after it is a single token
            // that becomes the dynamic selector.
            editor.parseParams("DEMO_STATUS: {i}");
            assertEquals("DEMO_STATUS", editor.getKeylist().getKeylistName());
            assertNotNull(editor.getDynamicSelector());
        });
    }

    @Test
    void keylistWithASelectKeylistInBracesShowsItsOwnListOutsideSelectMode() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final KeylistEditor<?> editor = new KeylistEditor<>();
            editor.setViewContext(ctx);
            // A name in braces after the keylist gives a separate select keylist: the editor shows
            // DEMO_STATUS, while the select editor made from the same string uses DEMO_STATUS_NR.
            editor.parseParams("DEMO_STATUS{DEMO_STATUS_NR}");
            assertEquals("DEMO_STATUS", editor.getKeylist().getKeylistName());
            assertEquals("DEMO_STATUS_NR", new KeylistEditor<>().getSelectEditor(ctx, "DEMO_STATUS{DEMO_STATUS_NR}").getKeylist().getKeylistName());
        });
    }
}
