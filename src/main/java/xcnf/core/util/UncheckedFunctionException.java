package xcnf.core.util;

/**
 * Carries the checked exception of a {@link FunctionThatThrows} or {@link BiFunctionThatThrows}
 * called as plain function; the cause is that exception.
 */
public class UncheckedFunctionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedFunctionException(Exception cause) {
		// The checked exception stays the cause, so Throwables.getCausalCause can find it.
		super(cause);
	}
}
