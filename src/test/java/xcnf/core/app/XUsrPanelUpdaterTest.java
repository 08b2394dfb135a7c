/*
 * Adds a user through the XCNF_USR view model, logged in as the demo administrator, and saves it
 * with its updater. The new user then logs in with "start", gets access profile "1" and a layout
 * profile named after the user. After the row is deleted and saved again, the login is refused and
 * that layout profile is gone. The test database ends with the same two users it began with.
 */
package xcnf.core.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.TestDatabase;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** The user administration view XCNF_USR of 22_users.sql adds a user who can then log in, and removes him again. */
class XUsrPanelUpdaterTest {

    @Test
    void addedUserLogsInWithOwnLayoutProfileUntilRemoved() throws Exception {
        final JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        // Runs after the database name is set, so the settings see the test database.
        XCNFSettings.configureSafely();
        final ViewContext admin = XLogin.doLogin(2, "demo", "demo");
        try {
            final ViewModel users = ViewModelGenerator.generator(admin).viewName("XCNF_USR").generateViewModel();
            // Two users to begin with; a "neuling" left by an earlier failed run would change this
            // count.
            assertEquals(2, users.getRowCount());
            final int row = users.insertRow();
            ViewModels.setValueAt(users, "neuling", row, "USR_NAME");
            ViewModels.setValueAt(users, ViewContexts.getAppIdFor(admin), row, "APP_ID"); // as XUsrPanel.doInsert
            // Saving runs the view's updater as well as the store.
            ViewModels.saveWithUpdater(users, true);

            // No password is set on the row, so "start" comes from the save.
            final ViewContext added = XLogin.doLogin(2, "neuling", "start");
            assertNotNull(added);
            // Read before the context is destroyed and used afterwards to find the profile row.
            final String layout = ViewContexts.getLayoutProfileFor(added);
            try {
                assertEquals("1", ViewContexts.getAccessProfileFor(added));
                // TYPE 2 is the layout type, as the keylist SLI_ProfileType in XLoginTest maps 2
                // to "Layout".
                assertEquals("neuling", jdbc.queryForObject("select P_NAME from XCNF_PROFILE where TYPE=2 and PROFILE_NR=?",
                        String.class, Integer.valueOf(layout)));
            } finally {
                added.destroy();
            }

            // Reloaded before deleting, so the row is found as it was saved.
            users.refresh();
            users.deleteRow(ViewModels.findRowByValue(users, "USR_NAME", "neuling"));
            ViewModels.saveWithUpdater(users, true);
            // The removed user can no longer log in.
            assertNull(XLogin.doLogin(2, "neuling", "start"));
            // XUsrPanelUpdater.updateAfterStore sees the deleted row and drops the unused layout profile
            assertEquals(0, jdbc.queryForObject("select count(*) from XCNF_PROFILE where TYPE=2 and PROFILE_NR=?",
                    Integer.class, Integer.valueOf(layout)));
        } finally {
            admin.destroy();
        }
    }
}
