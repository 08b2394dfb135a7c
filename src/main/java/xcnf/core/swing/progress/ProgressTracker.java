package xcnf.core.swing.progress;

import xcnf.core.swing.Cancellable;

/**
 * The progress of a running task as its user sees it: a meter (value between minimum and maximum),
 * a message log ({@link #info(String)}) and a ticker line for the current step
 * ({@link #issue(String)}).
 */
public interface ProgressTracker extends Cancellable {

	double getPercentComplete();

	int getValue();

	int getMinimum();

	int getMaximum();

	void setValue(int current);

	void setMinimum(int min);

	void setMaximum(int max);

	void setPercentPainted(boolean enable);

	void setIndeterminate(boolean newValue);

	boolean isIndeterminate();

	/**
	 * Appends the message to the log; with <code>continued</code> the next message continues the
	 * same line.
	 */
	void info(String message, boolean continued);

	/** Appends the message to the log as a line of its own. */
	default void info(String message) {
		info(message, false);
	}

	/** Shows the news in the ticker line, replacing the former news. */
	void issue(String news);

	/** A tracker that shows nothing and is never cancelled. */
	static ProgressTracker idle() {
		// Every setter and log call is ignored, and the getters return 0 or false, so a task can
		// report progress where nothing shows it.
		return new ProgressTracker() {
			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public double getPercentComplete() {
				// Minimum and maximum are both 0, so a caller dividing by their difference divides
				// by zero.
				return 0;
			}

			@Override
			public int getValue() {
				return 0;
			}

			@Override
			public int getMinimum() {
				return 0;
			}

			@Override
			public int getMaximum() {
				return 0;
			}

			@Override
			public void setValue(int current) {
			}

			@Override
			public void setMinimum(int min) {
			}

			@Override
			public void setMaximum(int max) {
			}

			@Override
			public void setPercentPainted(boolean enable) {
			}

			@Override
			public void setIndeterminate(boolean newValue) {
			}

			@Override
			public boolean isIndeterminate() {
				return false;
			}

			// Messages are dropped, and nothing is recorded for later reading.
			@Override
			public void info(String message, boolean continued) {
			}

			@Override
			public void issue(String news) {
			}
		};
	}
}
