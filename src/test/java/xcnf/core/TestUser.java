package xcnf.core;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * A user beside a test: while a job runs on the event thread (and waits in the dialogs it opens), a
 * user takes a step on the event thread every 300 ms, e.g. fills in and closes those dialogs.
 */
public final class TestUser {

	/** A job of the program, run on the event thread. */
	public interface Job {
		void run() throws Exception;
	}

	private TestUser() {
	}

	public static void whileRunning(final Runnable step, final Job job) throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		final Thread user = new Thread(() -> {
			while (!done.get()) {
				try {
					Thread.sleep(300);
					// Runs on the event thread. A modal dialog opened by the job keeps that thread
					// dispatching, so the step still gets its turn.
					SwingUtilities.invokeAndWait(step);
				} catch (Exception exc) {
					return;
				}
			}
		});
		user.start();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					job.run();
				} catch (Exception exc) {
					throw new IllegalStateException(exc);
				}
			});
		} finally {
			// Stops the user after its current step, also when the job failed.
			done.set(true);
		}
	}
}
