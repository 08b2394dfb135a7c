package xcnf.core.swing.dialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A notice that the user confirms with OK.
 */
public final class NotifyDialog {

	private NotifyDialog() {
	}

	/**
	 * Shows the message over the parent, or over the component the notice is about where one is
	 * given (e.g. the field whose change it reports); that component stays where it is.
	 */
	public static void open(Component parent, String title, String message, Component... about) {
		// Only the first component in about is used. With none, the parent places the dialog.
		JOptionPane.showMessageDialog(about.length > 0 ? about[0] : parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
