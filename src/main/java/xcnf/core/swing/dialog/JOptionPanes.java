package xcnf.core.swing.dialog;

import java.awt.Component;
import java.util.Collections;

import javax.swing.JOptionPane;

import org.jdesktop.swingx.JXErrorPane;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.error.FormattedErrorInfo;

/**
 * The message, question and error dialogs of the application.
 */
public final class JOptionPanes {

	/** The answers of {@link JOptionPanes#ask(Component, String, String)}. */
	public enum Option {
		YES,
		YES_ALL,
		NO,
		CANCEL
	}

	private JOptionPanes() {
	}

	/**
	 * Asks a question that may be answered for this case (yes, no), for all further cases (yes,
	 * all) or not at all (cancel, also when the dialog is closed).
	 */
	public static Option ask(Component parent, String message, String title) {
		// The labels must be in the order of Option, since the chosen index picks
		// Option.values()[choice].
		String[] options = { Labels.yesLabel(), Labels.yesLabel() + ", alle", Labels.noLabel(), Labels.cancelLabel() };
		int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// showOptionDialog returns -1 (CLOSED_OPTION) when the dialog is closed without a choice,
		// and that counts as CANCEL.
		return choice < 0 ? Option.CANCEL : Option.values()[choice];
	}

	public static void showWarnMessageDialog(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Warnung", JOptionPane.WARNING_MESSAGE);
	}

	public static void showWarnMessageDialogForMainFrame(String message) {
		showWarnMessageDialog(Global.getMainFrame(), message);
	}

	/** Shows the problem report with its details (stack trace and state). */
	public static void showErrorDialog(Component parent, FormattedErrorInfo errorInfo) {
		JXErrorPane.showDialog(parent, errorInfo);
	}

	public static void showErrorDialog(Component parent, String message, String title, Throwable failure) {
		// The report gets an empty state map, so only title, message and failure are shown.
		showErrorDialog(parent, FormattedErrorInfo.of(title, message, failure, Collections.emptyMap()));
	}
}
