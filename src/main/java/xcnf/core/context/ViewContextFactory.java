/*
 * Builds the view context for an application from its data-source configuration. The database
 * section and its user login must be present; they feed default Tomcat JDBC pool properties, which
 * per-database custom settings then override before DataSourceFactory parses them into a
 * PoolConfiguration. An XCNFDataSource is created from that configuration and initialised with
 * this factory's properties map, which also decides whether abandoned connections are removed. The
 * constructor installs a process-wide default uncaught exception handler.
 */
package xcnf.core.context;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;
import org.apache.tomcat.jdbc.pool.interceptor.ResetAbandonedTimer;
import org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer;

import xcnf.authentication.generated.Codec;
import xcnf.authentication.generated.DatabaseConfiguration;
import xcnf.authentication.generated.UserLogin;
import xcnf.authentication.generated.XcnfDataSourceConfiguration;
import xcnf.core.DefaultUncaughtExceptionHandler;
import xcnf.core.app.Password;

final class ViewContextFactory extends DataSourceFactory {

    /**
     * Kept as a string because Properties values are strings.
     */
    private static final String ONE_MINUTE_IN_MILLIS = "60000";

    private final Map<String, Object> properties;

    ViewContextFactory(Map<String, Object> properties) {
        // A null map becomes an empty one, so the getOrDefault lookup below never meets null.
        this.properties = properties != null ? properties : new HashMap<>();
        // This replaces the JVM-wide default handler, and every new factory installs it again.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
    }

    ViewContext createDataSourceViewContext(final String appName, final XcnfDataSourceConfiguration configuration)
            throws XCNFDataSourceException {
        // These checks fail fast with messages naming the application, before any pool is created.
        Objects.requireNonNull(appName, "Application name required.");
        Objects.requireNonNull(configuration, "Configuration required.");
        DatabaseConfiguration databaseConfiguration = Objects.requireNonNull(
                configuration.getDatabase(), "Incomplete configuration provided (Database missing for app/context name '" + appName + "').");

        UserLogin userLogin = Objects.requireNonNull(
                databaseConfiguration.getDbUser(), "Incomplete configuration provided (Database-User missing for app/context name '" + appName + "').");

        PoolConfiguration poolConfiguration = newPoolConfiguration(databaseConfiguration, userLogin);
        XCNFDataSource dataSource = XCNFDataSource.of(appName, poolConfiguration);
        try {
            // If initialisation fails, the pool is closed and the same exception is rethrown
            // unchanged.
            return dataSource.initialize(properties, configuration).getViewContext();
        } catch (XCNFDataSourceException | RuntimeException failure) {
            // a denied login must not keep the pool's connections open
            dataSource.close();
            // Rethrowing from the multi-catch keeps the precise types: the declared
            // XCNFDataSourceException or an unchecked exception.
            throw failure;
        }
    }

    private PoolConfiguration newPoolConfiguration(DatabaseConfiguration databaseConfiguration, UserLogin userLogin) {
        Properties poolProperties = newDefaultPoolProperties(databaseConfiguration, userLogin);
        // Custom settings are applied after the defaults, so any key they share with the defaults
        // replaces it.
        overridePoolPropertiesWithCustomSettings(poolProperties, databaseConfiguration.getSettings());
        // parsePoolProperties is inherited from DataSourceFactory.
        return parsePoolProperties(poolProperties);
    }

    private Properties newDefaultPoolProperties(DatabaseConfiguration databaseConfiguration, UserLogin userLogin) {
        String rawPassword = userLogin.getPassword();
        // Only the CIPHER_XCNF codec is decoded; any other codec passes the stored password
        // through unchanged.
        String plainPassword =
                userLogin.getCodec() == Codec.CIPHER_XCNF ? Password.decValue(rawPassword) : rawPassword;
        return newPoolProperties(databaseConfiguration.getJdbcDriverClassName(), databaseConfiguration.getJdbcUrl(), userLogin.getUserName(), plainPassword);
    }

    /*
     * Environment extensions:
     * <ul>
     * <li>{@code xcnf.jdbc.trace} - if {@code true} uses a log4jdbc-log4j2 driver,</li>
     * <li>{@code xcnf.jdbc.trace.driver} - the driver class to use for tracing - defaults to {@code net.sf.log4jdbc.sql.jdbcapi.DriverSpy}</li>
     * </ul>
     */
    private Properties newPoolProperties(String jdbcDriverClassName, String jdbcUrl, String jdbcUsername, String jdbcPassword) {
        Properties basicPoolProperties = new Properties();
        // With tracing on, the driver comes from xcnf.jdbc.trace.driver or defaults to DriverSpy,
        // and the URL is prefixed. For example, "jdbc:oracle:thin:@h" becomes
        // "jdbc:log4jdbc:oracle:thin:@h".
        boolean spy = jdbcTraceEnabled();
        basicPoolProperties.setProperty("driverClassName", spy ?
                System.getProperty("xcnf.jdbc.trace.driver", "net.sf.log4jdbc.sql.jdbcapi.DriverSpy") : jdbcDriverClassName);
        basicPoolProperties.setProperty("url", spy ? "jdbc:log4" + jdbcUrl : jdbcUrl);
        basicPoolProperties.setProperty("username", jdbcUsername);
        basicPoolProperties.setProperty("password", jdbcPassword);
        basicPoolProperties.setProperty("propagateInterruptState", Boolean.TRUE.toString());
        // With auto-commit off, callers must commit or roll back their own work.
        basicPoolProperties.setProperty("defaultAutoCommit", Boolean.FALSE.toString());
        basicPoolProperties.setProperty("connectionProperties", "SetBigStringTryClob=true;");
        basicPoolProperties.setProperty("jmxEnabled", Boolean.TRUE.toString());
        // TODO validation-sql/test-while-idle
        basicPoolProperties.setProperty("testWhileIdle", Boolean.FALSE.toString());
        basicPoolProperties.setProperty("testOnBorrow", Boolean.TRUE.toString());
        basicPoolProperties.setProperty("testOnReturn", Boolean.FALSE.toString());
        // A zero interval together with testOnBorrow validates a connection on every borrow.
        basicPoolProperties.setProperty("validationInterval", "0");
        basicPoolProperties.setProperty("timeBetweenEvictionRunsMillis", ONE_MINUTE_IN_MILLIS);
        // The pool is small: at most 5 active connections, 1 created up front, and exactly 1 kept
        // idle.
        basicPoolProperties.setProperty("maxActive", "5");
        basicPoolProperties.setProperty("initialSize", "1");
        basicPoolProperties.setProperty("maxWait", ONE_MINUTE_IN_MILLIS);
        basicPoolProperties.setProperty("minEvictableIdleTimeMillis", ONE_MINUTE_IN_MILLIS);
        basicPoolProperties.setProperty("minIdle", "1");
        basicPoolProperties.setProperty("maxIdle", "1");
        // Administrative mode holds only when the string form of xcnf.application is "0", so
        // Integer 0 and "0" both match. A missing key defaults to 2, which gives
        // non-administrative mode.
        boolean administrativeOperationMode =
                Integer.toString(0).equals(
                        String.valueOf(
                                properties.getOrDefault(
                                        "xcnf.application",
                                        Integer.valueOf(2))));
        // Abandoned connections are reclaimed in normal operation and left alone in administrative
        // mode.
        basicPoolProperties.setProperty("removeAbandoned", Boolean.toString(!administrativeOperationMode));
        basicPoolProperties.setProperty("removeAbandonedTimeout", "900"); // 15 minutes
        basicPoolProperties.setProperty("logAbandoned", Boolean.TRUE.toString());
        // Abandonment only takes effect once the pool is at least 90% in use. With the default
        // maxActive of 5 that means all five connections; four in use is only 80%.
        basicPoolProperties.setProperty("abandonWhenPercentageFull", "90");
        // These interceptors reset connection state, close statements left open and restart the
        // abandon timer on use.
        basicPoolProperties.setProperty("jdbcInterceptors", //
                ConnectionState.class.getName()
                        + ";" + StatementFinalizer.class.getName()
                        + ";" + ResetAbandonedTimer.class.getName());

        return basicPoolProperties;
    }

    private static boolean jdbcTraceEnabled() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean("xcnf.jdbc.trace");
    }

    private static void overridePoolPropertiesWithCustomSettings(final Properties poolProperties, final DatabaseConfiguration.Settings customSettings) {
        if (customSettings == null) {
            return;
        }
        // Each entry is put as-is, so a later entry with the same key overwrites an earlier one.
        customSettings.getEntry().stream().forEach(entry -> poolProperties.put(entry.getKey(), entry.getValue()));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("properties", properties)
                .toString();
    }
}
