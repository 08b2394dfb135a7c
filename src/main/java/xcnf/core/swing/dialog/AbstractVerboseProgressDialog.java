package xcnf.core.swing.dialog;

import java.awt.Dialog.ModalityType;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * A progress dialog that shows a meter, a ticker line for the current step and a log of messages,
 * and that is told of the failure of the task.
 */
public abstract class AbstractVerboseProgressDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The width of the message log in columns. */
	public static final class ProgressMeterColumnsOption extends DialogContext.DialogOption<Integer> {

		/**
		 * Wraps the width so DialogContext finds it by its class.
		 */
		public ProgressMeterColumnsOption(Integer columns) {
			super(columns);
		}
	}

	/**
	 * Listens on a {@link SwingWorker} and calls {@link #doOnCompletion()} once it is done.
	 */
	public abstract static class SwingWorkerCompletionWaiter implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// DONE is reported once, whether the task finished, failed or was cancelled, and on
			// the event thread.
			if ("state".equals(event.getPropertyName()) && event.getNewValue() == SwingWorker.StateValue.DONE) {
				doOnCompletion();
			}
		}

		public abstract void doOnCompletion();
	}

	protected AbstractVerboseProgressDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
	}

	public abstract JProgressBar getProgressMeter();

	public abstract JTextArea getProgressMessageArea();

	public abstract JLabel getProgressNewsticker();

	/** Whether the dialog stays open after the task until the user closes it. */
	public abstract boolean confirmClose();

	/** Shows that the task failed with <code>failure</code>. */
	public abstract void handleFailure(Throwable failure);
}
