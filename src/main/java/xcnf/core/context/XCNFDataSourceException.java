package xcnf.core.context;

/**
 * The data source of a view context could not be initialized.
 */
public class XCNFDataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * For failures the message alone explains.
     */
    public XCNFDataSourceException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause for logging.
     */
    public XCNFDataSourceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
