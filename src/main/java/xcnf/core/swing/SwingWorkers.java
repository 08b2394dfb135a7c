/*
 * Runs work on a SwingWorker thread while the calling thread, normally the Event Dispatch Thread,
 * waits for the result, and shows a progress dialog only if the work outlasts a short delay. The
 * private core methods share one pattern: start the worker, wait on a local lock that the worker
 * notifies when the task ends, show the dialog if the task is still busy, then block in get(). The
 * worker hides or disposes the dialog in done(). get() failures become CancellationException when
 * the worker was cancelled or the thread interrupted. The public overloads only pick the owner,
 * title, delay and dialog factory.
 */
package xcnf.core.swing;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContexts;
import xcnf.core.context.XCNFDataSources;
import xcnf.core.swing.dialog.AbstractVerboseProgressDialog;
import xcnf.core.swing.dialog.JDialogUtilities;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;

public final class SwingWorkers {

	private static final Logger LOGGER = LoggerFactory.getLogger(SwingWorkers.class);

	/**
	 * Default wait before feedback appears; tasks finishing within it show no dialog.
	 */
	public static final int RESPONSE_TIME_THRESHOLD_MS = 500;

	/**
	 * With the 10 ms interval, focus is awaited for at most about 100 × 10 = 1000 ms.
	 */
	private static final int FOCUS_GAINED_POLLING_REPETITIONS = 100;

	private static final int FOCUS_GAINED_POLLING_INTERVAL_MILLIS = 10;

	private SwingWorkers() {
	}

	@SuppressWarnings("boxing")
	public static <T> T doInBackground(final Function<Cancellable, T> backgroundTask) throws ExecutionException {

		final SwingWorker<T, Cancellable> worker = new SwingWorker<T, Cancellable>() {
			@Override
			protected final T doInBackground() {
				return backgroundTask.apply(() -> isCancelled());
			}
		};

		worker.execute();
		try {
			return worker.get();
		} catch (InterruptedException interrupted) {
			throw new ExecutionException(interrupted);
		}
	}

	/**
	 * Uses the main frame as owner, no title, and the default delay.
	 */
	public static <T> T doInBackgroundCancellable(final Function<Cancellable, T> backgroundTask)
			throws ExecutionException, CancellationException {
		return doInBackgroundCancellable(backgroundTask, Global.getMainFrame(), null);
	}

	public static <T> T doInBackgroundCancellable(final Function<Cancellable, T> backgroundTask, Window owner,
			String title) throws ExecutionException, CancellationException {
		return doInBackgroundCancellable(backgroundTask, owner, title, RESPONSE_TIME_THRESHOLD_MS);
	}

	public static <T> T doInBackgroundCancellable(final ViewContexts.TransactionalFunction<Cancellable, T> backgroundTask,
			Window owner, String title) throws ExecutionException, CancellationException {
		return doInBackgroundCancellable(backgroundTask, owner, title, RESPONSE_TIME_THRESHOLD_MS);
	}

	private static <T> T doInBackgroundCancellable(final Function<Cancellable, T> backgroundTask, Window owner,
			String title, long feedbackDelayTimeUntilDoneMillis) throws ExecutionException, CancellationException {
		return doInBackgroundCancellable(backgroundTask, feedbackDelayTimeUntilDoneMillis,
				cancellable -> JDialogs.newCancellableProgressDialog(cancellable, owner, title,
						Dialog.ModalityType.DOCUMENT_MODAL, true));
	}

	/**
	 * For transactional tasks, the dialog factory is told whether the task's data source supports
	 * interrupting transactions.
	 */
	private static <T> T doInBackgroundCancellable(
			final ViewContexts.TransactionalFunction<Cancellable, T> backgroundTask, Window owner, String title,
			long feedbackDelayTimeUntilDoneMillis) throws ExecutionException, CancellationException {
		return doInBackgroundCancellable(backgroundTask, feedbackDelayTimeUntilDoneMillis,
				cancellable -> JDialogs.newProgressDialog(cancellable, owner, title, Dialog.ModalityType.DOCUMENT_MODAL,
						true,
						XCNFDataSources.isInterruptingTransactionsSupported(
								backgroundTask.getViewContext().getDataSource())));
	}

	/**
	 * Reuses the cancellable core but supplies a dialog built without a cancel option.
	 */
	public static <T> T doInBackgroundUncancellable(final Function<Cancellable, T> backgroundTask, Window owner, String title)
			throws ExecutionException {
		return doInBackgroundCancellable(backgroundTask, RESPONSE_TIME_THRESHOLD_MS,
				cancellable -> JDialogs.newUncancellableProgressDialog(cancellable, owner, title,
						Dialog.ModalityType.DOCUMENT_MODAL, true));
	}

	/**
	 * Polls only while the dialog is set and visible, so a dialog that was never created or is
	 * already hidden costs no wait.
	 */
	public static void waitForDialogFocus(AtomicReference<? extends JDialog> optionalDialog) throws InterruptedException {
		JDialog dialog = optionalDialog.get();
		if ((dialog != null) && dialog.isVisible()) {
			int count = 0;
			while (!dialog.isFocused() && (count++ < FOCUS_GAINED_POLLING_REPETITIONS)) {
				Thread.sleep(FOCUS_GAINED_POLLING_INTERVAL_MILLIS);
			}
		}
	}

	/**
	 * Null is expected here because the dialog is created only when the task outlasts the delay.
	 */
	private static final void hideAndDisposeNullable(JDialog dialog) {
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	@SuppressWarnings("boxing")
	public static <T> T doInBackgroundCancellable(final Function<Cancellable, T> backgroundTask,
			long feedbackDelayTimeUntilDoneMillis,
			JDialogs.Factory<Future<T>, ? extends JDialog> lazilyInvokedFeedbackDialogFactory)
			throws ExecutionException, CancellationException {
		assert SwingUtilities.isEventDispatchThread();
		final AtomicReference<JDialog> optionalProgressDialog = new AtomicReference<>();
		final Object lockEDT = new Object();

		final SwingWorker<T, Cancellable> worker = new SwingWorker<T, Cancellable>() {
			@Override
			protected final T doInBackground() throws Exception {
				try {
					return backgroundTask.apply(() -> isCancelled());
				} finally {
					unlockEDT();
					waitForDialogFocus(optionalProgressDialog);
				}
			}

			@Override
			protected final void done() {
				super.done();
				hideAndDisposeNullable(optionalProgressDialog.get());
			}

			private final void unlockEDT() {
				synchronized (lockEDT) {
					lockEDT.notifyAll();
				}
			}
		};

		worker.execute();
		synchronized (lockEDT) {
			try {
				// Returns after the delay or on the worker's notify. For example, a 200 ms task
				// with the 500 ms default wakes the EDT after about 200 ms.
				lockEDT.wait(feedbackDelayTimeUntilDoneMillis);
			} catch (InterruptedException ignored) {
				Loggers.logIgnoredThrowable(LOGGER, ignored);
			}
		}

		if (!worker.isDone()) {
			optionalProgressDialog.set(lazilyInvokedFeedbackDialogFactory.newInstance(worker));
			// Checked again because the task may finish while the factory builds the dialog, in
			// which case the dialog is never shown.
			if (!worker.isDone()) {
				JDialog progressDialog = optionalProgressDialog.get();
				Utilities.centerDialogToReference(progressDialog, Global.getMainFrame());
				if (progressDialog.isUndecorated()) {
					JDialogUtilities.fadeIn(progressDialog, 0);
				} else {
					// For a modal dialog, setVisible returns only after done() hides it, so the
					// EDT keeps handling events during the wait.
					progressDialog.setVisible(true);
				}
			}
		}

		try {
			return worker.get();
		} catch (ExecutionException executionFailed) {
			// A cancelled or interrupted run is reported as CancellationException with the
			// original failure as cause. Any other failure propagates unchanged.
			if (worker.isCancelled() || Thread.currentThread().isInterrupted()) {
				CancellationException cancelled = new CancellationException();
				cancelled.initCause(executionFailed);
				throw cancelled;
			} else {
				throw executionFailed;
			}
		} catch (InterruptedException interrupted) {
			if (!worker.isCancelled()) {
				LOGGER.error("Interrupted exception shall only occurre if worker was cancelled.", interrupted);
			}
			CancellationException cancelled = new CancellationException();
			cancelled.initCause(interrupted);
			throw cancelled;
		}
	}

	public static <T> Action newCancellableBackgroundAction(String name, Icon icon,
			Function<Cancellable, T> backgroundTask) {
		return newCancellableBackgroundAction(name, icon, backgroundTask,
				failure -> LOGGER.error("unexpected error encountered", failure));
	}

	public static <T> Action newCancellableBackgroundAction(String name, Function<Cancellable, T> backgroundTask,
			Consumer<ExecutionException> failureHandler) {
		return newCancellableBackgroundAction(name, null, backgroundTask, failureHandler);
	}

	public static <T> Action newCancellableBackgroundAction(String name, Icon icon,
			Function<Cancellable, T> backgroundTask, Consumer<ExecutionException> failureHandler) {
		return new AbstractAction(name, icon) {
			private static final long serialVersionUID = 1L;

			@Override
			public final void actionPerformed(final ActionEvent event) {
				try {
					// The task's result is discarded. Cancellation is logged at trace level only,
					// and failures go to the supplied handler.
					doInBackgroundCancellable(backgroundTask);
				} catch (CancellationException cancelled) {
					LOGGER.trace("", cancelled);
				} catch (ExecutionException failure) {
					failureHandler.accept(failure);
				}
			}
		};
	}

	private static boolean mustBeClosed(
			AtomicReference<AbstractVerboseProgressDialog> verboseProgressDialogReference) {
		// True when the dialog does not ask the user to confirm closing, meaning it should close
		// by itself once the work ends.
		return (verboseProgressDialogReference != null) && !verboseProgressDialogReference.get().confirmClose();
	}

	public static <T> T doInBackgroundVerboseCancellable(
			final Function<ProgressTracker, T> backgroundTask,
			JDialogs.Factory<SwingWorker<T, String>, ? extends AbstractVerboseProgressDialog> eagerlyInvokedFeedbackDialogFactory)
			throws ExecutionException, CancellationException {
		return doInBackgroundVerboseCancellable(backgroundTask, RESPONSE_TIME_THRESHOLD_MS,
				eagerlyInvokedFeedbackDialogFactory);
	}

	@SuppressWarnings("boxing")
	private static <T> T doInBackgroundVerboseCancellable(
			final Function<ProgressTracker, T> backgroundTask, long feedbackDelayTimeUntilDoneMillis,
			JDialogs.Factory<SwingWorker<T, String>, ? extends AbstractVerboseProgressDialog> eagerlyInvokedFeedbackDialogFactory)
			throws ExecutionException, CancellationException {
		assert SwingUtilities.isEventDispatchThread();
		final AtomicReference<AbstractVerboseProgressDialog> verboseProgressDialogReference = new AtomicReference<>();
		final Object lockEDT = new Object();

		final SwingWorker<T, String> worker = new SwingWorker<T, String>() {
			{ // EDT initialization
				// The instance initializer runs while the worker is constructed on the EDT, so the
				// dialog exists before doInBackground reads it. The factory receives this worker
				// before execute() is called.
				verboseProgressDialogReference.set(eagerlyInvokedFeedbackDialogFactory.newInstance(this));
			}

			@Override
			protected T doInBackground() throws InterruptedException {
				final AbstractVerboseProgressDialog progressDialog = verboseProgressDialogReference.get();
				try {
					final Future<T> future = this;
					return backgroundTask.apply(new ProgressTracker() {
						// These components are captured once; setter calls from the worker thread
						// are passed to the EDT.
						final JProgressBar progressMeter = progressDialog.getProgressMeter();
						final JLabel progressNewsticker = progressDialog.getProgressNewsticker();

						@Override
						public boolean isCancelled() {
							return future.isCancelled();
						}

						@Override
						public double getPercentComplete() {
							// Getters read the Swing components directly from the worker thread.
							// Only the setters below are posted to the EDT.
							return progressMeter.getPercentComplete();
						}

						@Override
						public int getValue() {
							return progressMeter.getValue();
						}

						@Override
						public int getMinimum() {
							return progressMeter.getMinimum();
						}

						@Override
						public int getMaximum() {
							return progressMeter.getMaximum();
						}

						@Override
						public void setValue(int current) {
							SwingUtilities.invokeLater(() -> progressMeter.setValue(current));
						}

						@Override
						public void setMinimum(int min) {
							SwingUtilities.invokeLater(() -> progressMeter.setMinimum(min));
						}

						@Override
						public void setMaximum(int max) {
							SwingUtilities.invokeLater(() -> progressMeter.setMaximum(max));
						}

						@Override
						public void setPercentPainted(boolean enable) {
							SwingUtilities.invokeLater(() -> progressMeter.setStringPainted(enable));
						}

						@Override
						public void setIndeterminate(boolean newValue) {
							SwingUtilities.invokeLater(() -> progressMeter.setIndeterminate(newValue));
						}

						@Override
						public boolean isIndeterminate() {
							return progressMeter.isIndeterminate();
						}

						@Override
						public void info(String message, boolean continued) {
							// With continued=false a line separator is appended, so "Loading"
							// becomes one line. Published strings arrive batched in process().
							String optionallyTerminatedMessage = continued ? message : message + System.lineSeparator();
							publish(optionallyTerminatedMessage);
						}

						@Override
						public void issue(String news) {
							SwingUtilities.invokeLater(() -> progressNewsticker.setText(news));
						}
					});
				} catch (Throwable failure) {
					// The dialog reports the failure only when the worker thread was not
					// interrupted, so a cancelled run shows no error.
					if (!Thread.currentThread().isInterrupted()) {
						progressDialog.handleFailure(failure);
					}
					throw failure;
				} finally {
					unlockEDT();
					// Dialogs that close by themselves wait for focus so done() does not hide them
					// before they appear. Dialogs needing confirmation stay open.
					if (mustBeClosed(verboseProgressDialogReference)) {
						waitForDialogFocus(verboseProgressDialogReference);
					}
				}
			}

			private void unlockEDT() {
				synchronized (lockEDT) {
					lockEDT.notifyAll();
				}
			}

			@Override
			protected final void process(List<String> messages) {
				JTextArea messagesTextArea = verboseProgressDialogReference.get().getProgressMessageArea();
				for (String msg : messages) {
					messagesTextArea.append(msg);
				}
			}

			@Override
			protected final void done() {
				super.done();
				// Dialogs that need confirmation are left open for the user to close.
				if (mustBeClosed(verboseProgressDialogReference)) {
					hideAndDisposeNullable(verboseProgressDialogReference.get());
				}
			}
		};

		worker.execute();

		synchronized (lockEDT) {
			try {
				lockEDT.wait(feedbackDelayTimeUntilDoneMillis);
			} catch (InterruptedException ignored) {
				Loggers.logIgnoredThrowable(LOGGER, ignored);
			}
		}

		// The dialog is also shown when the task already finished but the dialog wants
		// confirmation, so the user can still read the messages of a fast run.
		if (!worker.isDone() || verboseProgressDialogReference.get().confirmClose()) {
			JDialog progressDialog = verboseProgressDialogReference.get();
			Utilities.centerDialogToReference(progressDialog, Global.getMainFrame());
			if (progressDialog.isUndecorated()) {
				JDialogUtilities.fadeIn(progressDialog, 0);
			} else {
				progressDialog.setVisible(true);
			}
		}

		try {
			return worker.get();
		} catch (ExecutionException executionFailed) {
			// Same exception mapping as the lazily built variant.
			if (worker.isCancelled() || Thread.currentThread().isInterrupted()) {
				CancellationException cancelled = new CancellationException();
				cancelled.initCause(executionFailed);
				throw cancelled;
			} else {
				throw executionFailed;
			}
		} catch (InterruptedException interrupted) {
			if (!worker.isCancelled()) {
				LOGGER.error("Interrupted exception shall only occurr if worker was cancelled.", interrupted);
			}
			CancellationException cancelled = new CancellationException();
			cancelled.initCause(interrupted);
			throw cancelled;
		}
	}
}
