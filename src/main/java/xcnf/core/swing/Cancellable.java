package xcnf.core.swing;

/**
 * Tells a running task whether it was cancelled; the task checks it between its steps and stops
 * when it is.
 */
@FunctionalInterface
public interface Cancellable {

	/**
	 * Checked between steps; once it returns true the task stops.
	 */
	boolean isCancelled();

	/** A cancellable that is never cancelled. */
	static Cancellable uncancelleable() {
		return () -> false;
	}
}
