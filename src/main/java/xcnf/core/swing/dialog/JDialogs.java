/*
 * Static helpers for building dialogs: they order OK and cancel buttons by the look-and-feel,
 * build simple progress dialogs around a Future, and produce factories that wrap a SwingWorker in
 * a verbose progress dialog. Each group of overloads narrows to one full method by filling in
 * defaults: the main frame as owner, application or document modality, a decorated frame and a
 * cancel button. Nothing here shows a dialog; callers receive a packed dialog or a factory and
 * decide when to show and close it.
 */
package xcnf.core.swing.dialog;

import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.XJButton;

public final class JDialogs {

	/**
	 * Private because the class only holds static helpers and is never instantiated.
	 */
	private JDialogs() {
	}

	/**
	 * Equivalent to {@link #addOkCancelOption(JPanel, JComponent, JComponent)} with a
	 * newly created {@link JPanel} object as first argument
	 * 
	 * @param okOption
	 * @param cancelOption
	 */
	public static JPanel newOkCancelOptionPane(JComponent okOption, JComponent cancelOption) {
		return addOkCancelOption(new JPanel(), okOption, cancelOption);
	}

	/**
	 * Adds <code>okOption</code> and <code>cancelOption</code> to
	 * <code>optionPane</code> and depending upon the Java Platform Look and Feel
	 * property {@code OptionPane.isYesLast} the cancel option is added before
	 * or after <code>okOption</code>.
	 * 
	 * @param optionPane
	 * @param okOption
	 * @param cancelOption
	 * 
	 * @return <code>optionPane</code>
	 */
	public static JPanel addOkCancelOption(JPanel optionPane, JComponent okOption, JComponent cancelOption) {
		// When the look-and-feel puts the affirmative option last, cancel is added first so OK
		// ends up rightmost in the panel's flow; otherwise OK comes first.
		if (isOptionYesLast()) {
			optionPane.add(cancelOption);
			optionPane.add(okOption);
		}
		else {
			optionPane.add(okOption);
			optionPane.add(cancelOption);
		}

		return optionPane;
	}

	/**
	 * Returns the value of the Java PL&F property "OptionPane.isYesLast".
	 * 
	 * @return {@code true} if "yes" option is the last, {@code false} otherwise.
	 */
	public static boolean isOptionYesLast() {
		// UIDefaults.getBoolean yields false when the key is absent or not a Boolean, so OK is
		// then placed first.
		return UIManager.getDefaults().getBoolean("OptionPane.isYesLast");
	}

	public static <T> JDialog newCancellableProgressDialog(Future<T> cancellable, Window owner, String title) {
		// Application modality blocks input to every other window of the application while the
		// dialog is shown.
		return newCancellableProgressDialog(cancellable, owner, title, ModalityType.APPLICATION_MODAL);
	}

	public static <T> JDialog newCancellableProgressDialog(Future<T> cancellable, Window owner, String title,
			ModalityType modalityType) {
		return newCancellableProgressDialog(cancellable, owner, title, modalityType, false);
	}

	public static <T> JDialog newCancellableProgressDialog(Future<T> cancellable, Window owner, String title,
			ModalityType modalityType, boolean undecorated) {
		// The cancellable variants pass true, so the cancel button is added to the dialog.
		return newProgressDialog(cancellable, owner, title, modalityType, undecorated, true);
	}

	public static <T> JDialog newUncancellableProgressDialog(Future<T> worker, Window owner, String title,
			ModalityType modalityType, boolean undecorated) {
		return newProgressDialog(worker, owner, title, modalityType, undecorated, false);
	}

	public static <T> JDialog newProgressDialog(Future<T> cancellable, Window owner, String title,
			ModalityType modalityType, boolean undecorated, boolean isProgressCancellable) {

		JDialog dialog = new JDialog(owner, title, modalityType);

		// Without an owner the dialog has no window to take an icon from, so the main frame's icon
		// is copied when a main frame exists.
		if (owner == null) {
			Frame rootFrame = Global.getMainFrame();
			if (rootFrame != null) {
				dialog.setIconImage(rootFrame.getIconImage());
			}
		}

		JPanel dialogPanel = new JPanel();
		// An undecorated dialog has no title bar, so the title is drawn inside a titled, bevelled
		// border instead.
		dialogPanel.setBorder(
				undecorated ? BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
						BorderFactory.createRaisedSoftBevelBorder())
						: DialogHelper.defaultContentBorder());

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		// Indeterminate because a Future reports no progress; the fixed 300x20 preferred size sets
		// the packed dialog's width.
		progressBar.setPreferredSize(new Dimension(300, 20));

		// The button is built in every case but only added to the panel when the progress is
		// cancellable.
		JButton cancelButton = new XJButton(new AbstractAction(Labels.cancelLabel()) {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent cancel) {
				// cancel(true) also allows interrupting the thread running the task; the dialog
				// itself stays open.
				cancellable.cancel(true);
			}
		});

		dialogPanel.add(progressBar);
		if (isProgressCancellable) {
			dialogPanel.add(cancelButton);
		}

		dialog.getContentPane().add(dialogPanel);
		// The window's close control does nothing, so the caller must hide or dispose the dialog,
		// for example once the Future is done.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Must come before pack, which makes the dialog displayable; setUndecorated throws on a
		// displayable dialog.
		dialog.setUndecorated(undecorated);
		dialog.pack();
		return dialog;
	}

	public static <T, V> Factory<SwingWorker<T, V>, AbstractVerboseProgressDialog> newVerboseCancellableProgressDialogFactory(
			ViewContext viewContext, String title, DialogContext.DialogOption<?>... options) {
		// Uses the main frame as owner.
		return newVerboseCancellableProgressDialogFactory(viewContext, Global.getMainFrame(), title, options);
	}

	public static <T, V> Factory<SwingWorker<T, V>, AbstractVerboseProgressDialog> newVerboseCancellableProgressDialogFactory(
			ViewContext viewContext, Window owner, String title, DialogContext.DialogOption<?>... options) {
		// Document modality blocks only the windows in the same top-level hierarchy as the owner,
		// not the whole application.
		return newVerboseCancellableProgressDialogFactory(viewContext, owner, title,
				ModalityType.DOCUMENT_MODAL, options);
	}

	public static <T, V> Factory<SwingWorker<T, V>, AbstractVerboseProgressDialog> newVerboseCancellableProgressDialogFactory(
			ViewContext viewContext, Window owner, String title, ModalityType modalityType,
			DialogContext.DialogOption<?>... options) {
		// @formatter:off
		return newVerboseCancellableProgressDialogFactory(
				DialogContext.builder(viewContext)
						.owner(owner)
						.title(title)
						.modalityType(modalityType)
						.addOptions(options)
						.build());
		// @formatter:on		
	}

	public static <T, V> Factory<SwingWorker<T, V>, AbstractVerboseProgressDialog> newVerboseCancellableProgressDialogFactory(
			DialogContext dialogContext) {
		// Each newInstance call builds a fresh dialog bound to the given worker; all dialogs from
		// one factory share the same DialogContext.
		return cancellable -> {
			return new JVerboseCancellableProgressDialog<>(dialogContext, cancellable);
		};
	}

	/**
	 * Creates a dialog of type T for a worker of type P, so the dialog settings can be fixed
	 * before the worker exists.
	 */
	public static interface Factory<P, T extends JDialog> {
		
		public T newInstance(P worker);
	}
}
