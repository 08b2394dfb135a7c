package xcnf.core;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.context.ViewContext;

/** A test class playing the demo user: logged in before its tests, logged out after them. */
public abstract class DemoSession {

    /**
     * Created at class load; the first data source loads the test database.
     */
    protected static final JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());
    protected static ViewContext ctx;

    @BeforeAll
    protected static void login() {
        ctx = TestDatabase.loginDemo();
    }

    @AfterAll
    protected static void logout() {
        // Ends the login shared by all tests of the class.
        ctx.destroy();
    }
}
