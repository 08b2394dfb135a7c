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
	 * Shows the message; the details, e.g. the name of the item the notice is about, follow it on
	 * lines of their own.
	 */
	public static void open(Component parent, String title, String message, Object... details) {
		Object[] lines = new Object[details.length + 1];
		lines[0] = message;
		System.arraycopy(details, 0, lines, 1, details.length);
		JOptionPane.showMessageDialog(parent, lines, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
