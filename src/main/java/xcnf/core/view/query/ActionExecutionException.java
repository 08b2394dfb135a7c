package xcnf.core.view.query;

/**
 * Thrown when an action of a view query fails.
 */
public class ActionExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Without its own message, getMessage gives the cause's toString.
     */
    public ActionExecutionException(final Throwable cause) {
        super(cause);
    }
}
