package xcnf.core.context;

/**
 * The login was denied: unknown user or wrong password.
 */
public final class XCNFDataSourceAuthenticationException extends XCNFDataSourceException {

    private static final long serialVersionUID = 1L;

    /**
     * A subclass, so catching XCNFDataSourceException covers denied logins too.
     */
    public XCNFDataSourceAuthenticationException(final String message) {
        super(message);
    }
}
