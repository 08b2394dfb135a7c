package xcnf.core.context;

/**
 * A view context of a given name could not be supplied.
 */
public class ViewContextSupplierException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of ViewContextSupplier.get must handle unknown names.
     */
    public ViewContextSupplierException(final String message) {
        super(message);
    }
}
