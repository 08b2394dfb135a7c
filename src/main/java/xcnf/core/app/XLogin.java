package xcnf.core.app;

import jakarta.xml.bind.JAXB;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.auth.util.PropertyUtils;
import xcnf.authentication.generated.UserLogin;
import xcnf.authentication.generated.XcnfDataSourceConfiguration;
import xcnf.core.Configuration;
import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFDataSourceException;
import xcnf.core.context.XCNFDataSources;
import xcnf.core.context.XCNFUserPropertyBuilder;

/**
 * Logs a user in to an application. The database comes from the settings file: the file named by the system property
 * {@value #PROP_DATASOURCE_FILE}, else the resource {@value #DATASOURCE_RESOURCE}. Placeholders {@code ${name:default}} in
 * the file are replaced by system properties, e.g. {@code -Dxcnf.db.name=xcnf_test}.
 */
public final class XLogin {

	private static final Logger logger = LoggerFactory.getLogger(XLogin.class);

	/** System property naming the settings file. */
	public static final String PROP_DATASOURCE_FILE = "xcnf.datasource";

	/** The settings file on the class path. */
	public static final String DATASOURCE_RESOURCE = "/xcnf-datasource.xml";

	private XLogin() {
	}

	/**
	 * Logs the user in: opens the data source of the settings file and checks user and password against the user
	 * administration.
	 *
	 * @return the view context of the login, or null if the login is denied or fails
	 */
	public static ViewContext doLogin(final int appId, final String user, final String password) {
		// The file is read again for every login, so changes to it or to system properties take
		// effect at once.
		final XcnfDataSourceConfiguration configuration = readConfiguration();
		final UserLogin appUser = new UserLogin();
		appUser.setUserName(user);
		appUser.setPassword(password);
		// Replaces any appUser from the file with the user who is logging in.
		configuration.setAppUser(appUser);
		try {
			return XCNFDataSources.createViewContext(
					System.getProperty(Configuration.PROP_MAIN_CONTEXT_NAME, Configuration.DEFAULT_MAIN_CONTEXT_NAME),
					XCNFUserPropertyBuilder.builder().application(appId).build(), configuration);
		} catch (final XCNFDataSourceException failure) {
			// Only data source failures return null; a missing or unreadable settings file throws
			// instead.
			logger.info("Login of user '{}' to application {} failed: {}", user, appId, failure.getMessage());
			return null;
		}
	}

	/**
	 * @return the JDBC URL of the settings file
	 */
	public static String getJdbcUrl() {
		// Reads and parses the whole file again on every call.
		return readConfiguration().getDatabase().getJdbcUrl();
	}

	/**
	 * @return the JDBC driver class name of the settings file
	 */
	public static String getJdbcDriver() {
		return readConfiguration().getDatabase().getJdbcDriverClassName();
	}

	private static XcnfDataSourceConfiguration readConfiguration() {
		final String file = System.getProperty(PROP_DATASOURCE_FILE);
		// The system property takes precedence over the class path resource. getResourceAsStream
		// returns null for a missing resource, while a missing file throws NoSuchFileException.
		try (InputStream in = file != null ? Files.newInputStream(Path.of(file)) : XLogin.class.getResourceAsStream(DATASOURCE_RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("settings file " + DATASOURCE_RESOURCE + " not found");
			}
			// Placeholders are replaced in the raw text before parsing, so they work in any
			// element or attribute; characters such as '<' or '&' in a value are parsed as XML.
			final String text = PropertyUtils.replaceProperties(new String(in.readAllBytes(), StandardCharsets.UTF_8), System.getProperties());
			// Malformed XML throws DataBindingException from JAXB.unmarshal.
			return JAXB.unmarshal(new StringReader(text), XcnfDataSourceConfiguration.class);
		} catch (final IOException failure) {
			throw new UncheckedIOException(failure);
		}
	}
}
