package xcnf.core.util;

import java.util.Optional;

/**
 * Searches the chain of causes of a throwable.
 */
public final class Throwables {

	private Throwables() {
	}

	/** True if the throwable or one of its causes is of the given type. */
	public static boolean isCausedBy(Throwable throwable, Class<? extends Throwable> type) {
		return getCausalCause(throwable, type).isPresent();
	}

	/** The first throwable of the given type in the chain from the throwable through its causes. */
	public static <T extends Throwable> Optional<T> getCausalCause(Throwable throwable, Class<T> type) {
		// A throwable that is its own cause ends the walk. The throwable nearest the start of the
		// chain wins.
		for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return Optional.of(type.cast(t));
			}
		}
		return Optional.empty();
	}
}
