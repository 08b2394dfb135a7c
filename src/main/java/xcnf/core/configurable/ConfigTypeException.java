package xcnf.core.configurable;

/**
 * Unchecked, so it can leave the lambdas of Optional.map when a configuration can't be turned
 * into an instance.
 */
public class ConfigTypeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigTypeException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public ConfigTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
