/*
 * Logs in through XLogin.doLogin against the test database as the demo users and checks the
 * context each login gives. A wrong password or an unknown user yields null. A right one yields a
 * context with the user's name, ids, profiles, variables and keylists. A refused password change
 * keeps the old password, and a Groovy class stored in XCNF_SCRIPT can be instantiated by name.
 * Settings are pointed at the test database once before any login, and each context is destroyed
 * in finally.
 */
package xcnf.core.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.TestDatabase;
import xcnf.core.context.Login;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;

/** Logs in against xcnf_test with the demo users of 10_auth.sql. */
class XLoginTest {

    /**
     * The application id passed to every login here and expected back from the context.
     */
    private static final int APP = 2;

    @BeforeAll
    static void pointAtTestDatabase() {
        TestDatabase.dataSource();
        // Set before configureSafely runs, so the settings see the test database name.
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
    }

    @Test
    void rightPasswordGivesContextWithUserPropertiesWrongOneNone() {
        // A wrong password yields null rather than an exception, and so does an unknown user.
        assertNull(XLogin.doLogin(APP, "demo", "falsch"));
        assertNull(XLogin.doLogin(APP, "niemand", "demo"));
        final ViewContext ctx = XLogin.doLogin(APP, "demo", "demo");
        assertNotNull(ctx);
        try {
            assertEquals("demo", ViewContexts.getUserNameFor(ctx));
            assertEquals(1, ViewContexts.getUserIdFor(ctx));
            assertEquals(APP, ViewContexts.getAppIdFor(ctx));
            assertEquals("2", ViewContexts.getAccessProfileFor(ctx));
            assertEquals("1", ViewContexts.getLayoutProfileFor(ctx));
            assertEquals(1, ViewContexts.getDienststelleNrFor(ctx));
            assertTrue(ViewContexts.isSuperUser(ctx));
            assertEquals("xcnf.core.keylist", ViewContexts.getVariableValueFor(ctx, "KEYLIST_PACKAGE"));

            // The keylist maps both ways: value by key and key by value.
            final Keylist<Integer, String> profileTypes = ViewContexts.getKeylist(ctx, "SLI_ProfileType");
            assertEquals("Zugriff", profileTypes.getValue(1));
            assertEquals(Integer.valueOf(2), profileTypes.getKey("Layout"));
        } finally {
            ctx.destroy();
        }
    }

    @Test
    void wrongOldPasswordIsRefusedAndKept() throws Exception {
        final ViewContext ctx = XLogin.doLogin(APP, "gast", "gast");
        assertNotNull(ctx);
        try {
            // changePasswd returns true on refusal; the success case in the dialog test expects
            // false.
            assertTrue(Login.changePasswd(ctx, "gast", "falsch", "neu"), "wrong old password refused");
        } finally {
            ctx.destroy();
        }
        // The context is already destroyed here; that "neu" cannot log in shows the old password
        // was kept.
        assertNull(XLogin.doLogin(APP, "gast", "neu"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void groovyScriptIsInstantiatedByName() throws Exception {
        final JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
        // Clears a row an earlier run may have left, so the insert does not collide.
        jdbc.update("delete from XCNF_SCRIPT where SCRIPT_NAME=?", "LengthCheck");
        // The script's predicate is true only for a non-null value whose text is longer than two
        // characters.
        jdbc.update("insert into XCNF_SCRIPT(SCRIPT_NAME,SCRIPT) values(?,?)", "LengthCheck",
                "class LengthCheck implements java.util.function.Predicate<Object> { boolean test(Object v) { v != null && v.toString().length() > 2 } }");
        final ViewContext ctx = XLogin.doLogin(APP, "demo", "demo");
        try {
            // Predicate.class is raw, so the typed result needs the unchecked cast that the
            // annotation silences.
            final Predicate<Object> check = ViewContexts.newInstanceOf(ctx, "LengthCheck", Predicate.class);
            assertTrue(check.test("abc"));
            assertFalse(check.test("a"));
        } finally {
            ctx.destroy();
            // The script row is removed after the context is destroyed.
            jdbc.update("delete from XCNF_SCRIPT where SCRIPT_NAME=?", "LengthCheck");
        }
    }
}
