package xcnf.core.util;

import org.slf4j.Logger;

/**
 * Logs throwables that the code catches and does not pass on, each kind on its own level, so the
 * log tells why a failure did not surface.
 */
public final class Loggers {

	private Loggers() {
	}

	/** A throwable that was handled, e.g. by a fallback or a message to the user: logged on debug level. */
	public static void logHandledThrowable(Logger logger, Throwable handled) {
		// The string form fills the placeholder; the throwable, passed beyond the placeholders as
		// last argument, makes SLF4J log its stack trace as well.
		logger.debug("Handled: {}", handled.toString(), handled);
	}

	/** A throwable that does not matter where it occurs: logged on trace level. */
	public static void logIgnoredThrowable(Logger logger, Throwable ignored) {
		logger.trace("Ignored: {}", ignored.toString(), ignored);
	}

	/** A throwable hidden behind a default result, which may hide a fault: logged as warning. */
	public static void logMaskedThrowable(Logger logger, Throwable masked) {
		logger.warn("Masked: {}", masked.toString(), masked);
	}
}
