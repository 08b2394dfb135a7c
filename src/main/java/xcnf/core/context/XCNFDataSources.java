package xcnf.core.context;

import java.util.Map;

import xcnf.authentication.generated.XcnfDataSourceConfiguration;

/**
 * Helpers about {@link XCNFDataSource}s.
 */
public final class XCNFDataSources {

    /**
     * Only static helpers, so there are no instances.
     */
    private XCNFDataSources() {
    }

    /**
     * @return whether a running statement of a transaction on this data source can be cancelled by interrupting its
     *         thread, which the drivers of Oracle and PostgreSQL support
     */
    public static boolean isInterruptingTransactionsSupported(final XCNFDataSource dataSource) {
        // Every other product gives false. A null product makes the switch throw
        // NullPointerException.
        return switch (dataSource.getDatabaseProduct()) {
            case ORACLE, POSTGRESQL -> true;
            default -> false;
        };
    }

    /**
     * Opens the pooled data source of {@code configuration} and logs its application user in.
     *
     * @param contextName the name of the new view context
     * @param properties the user properties, see {@link XCNFUserPropertyBuilder}
     * @return the view context of the login
     * @throws XCNFDataSourceException if the login is denied or fails
     */
    public static ViewContext createViewContext(final String contextName, final Map<String, Object> properties,
            final XcnfDataSourceConfiguration configuration) throws XCNFDataSourceException {
        // A new factory per call, so the properties apply only to this context.
        return new ViewContextFactory(properties).createDataSourceViewContext(contextName, configuration);
    }
}
