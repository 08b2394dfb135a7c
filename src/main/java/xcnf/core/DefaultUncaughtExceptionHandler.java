package xcnf.core;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports every exception that no code caught: on the event dispatch thread through
 * {@link Global#err(Throwable)} (which logs it and shows the problem report), elsewhere only in the
 * log.
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultUncaughtExceptionHandler.class);

	@Override
	public void uncaughtException(Thread thread, Throwable failure) {
		// The handler runs on the thread that failed. Global.err shows a dialog, so it is called
		// only on the event dispatch thread.
		if (SwingUtilities.isEventDispatchThread()) {
			Global.err(failure);
		} else {
			// Given as the last argument, the throwable is logged with its stack trace.
			LOG.error("Uncaught exception in thread '{}'.", thread.getName(), failure);
		}
	}
}
