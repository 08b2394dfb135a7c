package xcnf.core.view.column.field;

/**
 * <p>
 * KeylistField whose clicked state is cleared after each arrow button action.
 *
 *
 */
public final class KeylistTextField extends KeylistField {

    /**
     * Serial version UID for serialization.
     *
     * @see Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public KeylistTextField() {
        // Resetting to false makes each arrow action leave the next mouse-started edit unclicked.
        myMouseClicked = false;
    }
}
