package xcnf.core.swing.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

import xcnf.core.Labels;

/**
 * A question to confirm with OK or to cancel.
 */
public final class OkDialog {

	private static final int OK = 1;
	private static final int CANCEL = 3;

	private OkDialog() {
	}

	/** Returns 1 for OK or, when cancelled or closed, 3. */
	public static int open(Component parent, String title, String text) {
		String[] options = { Labels.okLabel(), Labels.cancelLabel() };
		int choice = JOptionPane.showOptionDialog(parent, text, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// Index 0 is the OK label. Choosing cancel (1) and closing the dialog (-1) both give
		// CANCEL.
		return choice == 0 ? OK : CANCEL;
	}
}
