/*
 * Checks keylists against the test database. The first test logs in, reads texts and keys of
 * DEMO_STATUS, changes a text through the keylist's own table model, saves it, marks the keylist
 * for reload and checks that the same keylist object now gives the new text both ways; the second
 * checks that the choice model of two built-in keylists shows, for key 1, the same text as the
 * keylist. Each test destroys its context in finally, and the first also restores the seeded text.
 */
package xcnf.core.keylist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.column.editor.ChoiceBaseModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** The keylist DEMO_STATUS of 10_auth.sql (Long keys, as ColumnDescKeylistLong uses them): loaded from its table, edited through its model, saved and reloaded. */
class KeylistManagerTest {

    @Test
    void keylistGivesTextsAndKeysAndShowsItsSavedChangeAfterReload() throws Exception {
        final JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
        // The database name is set before the settings are configured and before the login that
        // follows.
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        // assertNotNull stops the test before the try block if the login gave no context.
        final ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        try {
            final Keylist<Long, String> status = ViewContexts.getKeylist(ctx, "DEMO_STATUS");
            // Lookups work both ways with Long keys: 1L gives offen, and erledigt gives 3.
            assertEquals("offen", status.getValue(1L));
            assertEquals(Long.valueOf(3), status.getKey("erledigt"));

            final ViewModel statusTable = status.getBaseModel();
            // The edit goes into the keylist's own table model, at the row that getRow finds for
            // key 2.
            ViewModels.setValueAt(statusTable, "in Bearbeitung", status.getRow(2L), "STATUS_TEXT");
            ViewModels.saveWithUpdater(statusTable, true);
            // The saved text is read straight from the table to show it reached the database.
            assertEquals("in Bearbeitung", jdbc.queryForObject("select STATUS_TEXT from DEMO_STATUS where STATUS_NR=2", String.class));

            final KeylistManager keylists = ctx.getInstance(KeylistManager.class);
            // Registering only marks the keylist as dirty; the reload itself happens in
            // reloadDirtyKeylists.
            keylists.registerKeylistToReload("DEMO_STATUS");
            keylists.reloadDirtyKeylists();
            final Keylist<Long, String> reloaded = ViewContexts.getKeylist(ctx, "DEMO_STATUS");
            // assertSame shows the reload refreshes the existing keylist in place, so a reference
            // taken before it stays current.
            assertSame(status, reloaded);
            assertEquals("in Bearbeitung", reloaded.getValue(2L));
            // The reverse map is rebuilt too: the new text now leads back to key 2.
            assertEquals(Long.valueOf(2), reloaded.getKey("in Bearbeitung"));
        } finally {
            ctx.destroy();
            // Restores the seeded text of status 2 so other tests see in Arbeit again.
            jdbc.update("update DEMO_STATUS set STATUS_TEXT='in Arbeit' where STATUS_NR=2");
        }
    }

    @Test
    void buildinKeylistsOfferTheirTextsSortedByText() {
        // as the choice dialog of the editor params "SLI_Month VALUE" or "XD_SL_DARSTELLUNG VALUE" loads them
        final ViewContext ctx = TestDatabase.loginDemo();
        try {
            for (String name : new String[] { "SLI_Month", "XD_SL_DARSTELLUNG" }) {
                final Keylist<Integer, String> keylist = ViewContexts.getKeylist(ctx, name);
                final ChoiceBaseModel choices = new ChoiceBaseModel(ctx);
                choices.setKeylistModel(name, "VALUE", null, null);
                // The row for key 1 is found through the KEY column; its DEFAULT_SORT column must
                // hold the keylist's text, the value the choices are sorted by.
                final int row = ViewModels.findRowByValue(choices, ChoiceBaseModel.KEY, 1);
                assertEquals(keylist.getValue(1), choices.getValueAt(row, ChoiceBaseModel.DEFAULT_SORT));
            }
        } finally {
            ctx.destroy();
        }
    }
}
