package xcnf.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.Assertions;
import org.postgresql.ds.PGSimpleDataSource;

import xcnf.core.app.XApplicationModel;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;

import yaxub.app.ApplicationException;
import yaxub.build.Builder;

/**
 * Test database: once per test run, recreates the database {@code xcnf_test} (or the one named by the
 * system property {@code xcnf.test.db}) on the local PostgreSQL
 * server and loads the schema and demo data shipped under src/main/resources/sql into it.
 */
public final class TestDatabase {

	public static final String NAME = System.getProperty("xcnf.test.db", "xcnf_test");
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * Guarded by the synchronized dataSource, so the database is recreated at most once per run.
	 */
	private static boolean loaded;

	private TestDatabase() {
	}

	public static synchronized DataSource dataSource() {
		if (!loaded) {
			load();
			// Set only after a successful load; a failed load is tried again on the next call.
			loaded = true;
		}
		// A new data source on each call, all pointing at the same database.
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setUrl(URL + NAME);
		dataSource.setUser("postgres");
		return dataSource;
	}

	/**
	 * Logs demo/demo in on the test database and sets the login's context as global context, as the program
	 * does (XcnfApplication).
	 */
	public static ViewContext loginDemo() {
		dataSource();
		// Set before the settings are configured, so the login uses the test database.
		System.setProperty("xcnf.db.name", NAME);
		XCNFSettings.configureSafely();
		final ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
		Assertions.assertNotNull(ctx);
		Global.setViewContext(ctx);
		return ctx;
	}

	/** The application model with the menu of xcnf.properties, working in the given context. */
	public static XApplicationModel application(final ViewContext ctx) throws ApplicationException {
		final Builder builder = new Builder("/xcnf.properties");
		return new XApplicationModel() {
			{
				setBuilder(builder);
			}

			@Override
			protected ViewContext getViewContext() {
				return ctx;
			}
		};
	}

	private static void load() {
		System.setProperty("xcnf.db.name", NAME);
		try (Connection server = DriverManager.getConnection(URL + "postgres", "postgres", "");
				Statement statement = server.createStatement()) {
			// FORCE ends other sessions on the database, so leftover connections don't block the
			// drop.
			statement.execute("DROP DATABASE IF EXISTS " + NAME + " WITH (FORCE)");
			statement.execute("CREATE DATABASE " + NAME);
		} catch (SQLException failure) {
			throw new IllegalStateException(failure);
		}
		try (Connection db = DriverManager.getConnection(URL + NAME, "postgres", "");
				Statement statement = db.createStatement();
				Stream<Path> files = Files.list(Path.of("src/main/resources/sql"))) {
			// Files load in the order of their names.
			for (Path file : files.sorted().toList()) {
				// Splits at a semicolon that ends a line or the file, so semicolons inside a line
				// stay in their statement. Example: "A;\nB;" gives A and B.
				for (String sql : Files.readString(file).split(";\\s*(\\r?\\n|$)")) {
					// Whitespace after the last semicolon leaves a blank piece.
					if (!sql.isBlank()) {
						statement.execute(sql);
					}
				}
			}
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		} catch (SQLException failure) {
			throw new IllegalStateException(failure);
		}
	}

}
