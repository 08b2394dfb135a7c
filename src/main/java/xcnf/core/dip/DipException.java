package xcnf.core.dip;

/** Fehler beim Parsen oder Auswerten eines DIP-Ausdrucks. */
@Deprecated(forRemoval = false)
public class DipException extends Exception {
    private static final long serialVersionUID = 1L;

    public DipException(final String message) {
        super(message);
    }

    /**
     * The message is taken from the cause's toString.
     */
    public DipException(final Throwable cause) {
        super(cause);
    }
}
