package xcnf.core.swing.progress;

/**
 * Forwards to another tracker and writes every ticker news into the message log as well, so the
 * log keeps the steps that the ticker showed only for a moment.
 */
public class ProgressTickerMultiplexer implements ProgressTracker {

	private final ProgressTracker delegate;

	public ProgressTickerMultiplexer(ProgressTracker delegate) {
		this.delegate = delegate;
	}

	@Override
	public void issue(String news) {
		// The news goes to the ticker first.
		delegate.issue(news);
		// It is then also written to the log as a line of its own (continued false), so the next
		// log message starts on a new line.
		delegate.info(news, false);
	}

	@Override
	public boolean isCancelled() {
		return delegate.isCancelled();
	}

	@Override
	public double getPercentComplete() {
		return delegate.getPercentComplete();
	}

	@Override
	public int getValue() {
		return delegate.getValue();
	}

	@Override
	public int getMinimum() {
		return delegate.getMinimum();
	}

	@Override
	public int getMaximum() {
		return delegate.getMaximum();
	}

	@Override
	public void setValue(int current) {
		delegate.setValue(current);
	}

	@Override
	public void setMinimum(int min) {
		delegate.setMinimum(min);
	}

	@Override
	public void setMaximum(int max) {
		delegate.setMaximum(max);
	}

	@Override
	public void setPercentPainted(boolean enable) {
		delegate.setPercentPainted(enable);
	}

	@Override
	public void setIndeterminate(boolean newValue) {
		delegate.setIndeterminate(newValue);
	}

	@Override
	public boolean isIndeterminate() {
		return delegate.isIndeterminate();
	}

	@Override
	public void info(String message, boolean continued) {
		// Log messages pass through unchanged. Only issue writes to both the ticker and the log.
		delegate.info(message, continued);
	}
}
