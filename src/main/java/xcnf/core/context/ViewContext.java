package xcnf.core.context;

/**
 * The context a view works in: the data source of one application login and the objects registered for it, looked up
 * by their class.
 */
public interface ViewContext {

    /**
     * @return the context name, the application's name, possibly empty
     */
    String getName();

    /**
     * @return the instance registered under {@code type}, or null
     */
    <T> T getInstance(Class<T> type);

    /**
     * @return the data source of this context
     */
    XCNFDataSource getDataSource();

    /**
     * Ends a pending transaction and closes the data source.
     */
    void destroy();
}
