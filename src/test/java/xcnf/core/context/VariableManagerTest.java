/*
 * Checks XCNF_VARIABLE through VariableManager. A value of the access profile beats the default,
 * and a committed value is read again at a new login. A variable created twice before its value is
 * set is stored as one row. Each test undoes its writes, resetting DEMO_LIMIT to 500 and deleting
 * DEMO_DIR, so the seeded data stays as the class comment states.
 */
package xcnf.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;

/** XCNF_VARIABLE of 10_auth.sql: DEMO_LIMIT is 100 by default and 500 for access profile 2 (user demo). */
class VariableManagerTest {

    @Test
    void profileValueOverridesDefaultAndWrittenValueIsReadAtNextLogin() throws Exception {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        // The gast login does not have profile 2, so it sees the default of 100.
        final ViewContext guest = XLogin.doLogin(2, "gast", "gast");
        final ViewContext admin = XLogin.doLogin(2, "demo", "demo");
        try {
            assertEquals("100", ViewContexts.getVariableValueFor(guest, "DEMO_LIMIT"));
            assertEquals(500, admin.getInstance(VariableManager.class).getInt("DEMO_LIMIT"));
            admin.getInstance(VariableManager.class).setInt("DEMO_LIMIT", 600);
            // Committed so that the next login, which builds a new context, reads 600 from the
            // table.
            admin.getDataSource().commit();
        } finally {
            guest.destroy();
            admin.destroy();
        }
        final ViewContext again = XLogin.doLogin(2, "demo", "demo");
        try {
            assertEquals("600", ViewContexts.getVariableValueFor(again, "DEMO_LIMIT"));
            // Puts back the seeded 500 for other tests.
            again.getInstance(VariableManager.class).setInt("DEMO_LIMIT", 500);
            again.getDataSource().commit();
        } finally {
            again.destroy();
        }
    }

    @Test
    void variableCreatedTwiceBeforeItsValueIsSetIsStoredOnce() throws Exception {
        final JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
        final ViewContext admin = TestDatabase.loginDemo();
        try {
            final VariableManager variables = admin.getInstance(VariableManager.class);
            variables.createVariable("DEMO_DIR");
            variables.createVariable("DEMO_DIR");
            variables.setString("DEMO_DIR", "/tmp");
            admin.getDataSource().commit();
            // Only one row, even though createVariable ran twice.
            assertEquals(1, jdbc.queryForObject("select count(*) from XCNF_VARIABLE where VAR_NAME='DEMO_DIR'", Integer.class));
        } finally {
            admin.destroy();
            // Deletes through its own JdbcTemplate after the context is gone, even if the count
            // check failed.
            jdbc.update("delete from XCNF_VARIABLE where VAR_NAME='DEMO_DIR'");
        }
    }
}
