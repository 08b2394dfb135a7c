package xcnf.core.app;

import java.awt.Window;

/**
 * Kennwort-Dialog, der ohne angegebenes Elternfenster das zuletzt erzeugte
 * Fenster ohne Besitzer als Elternfenster verwendet.
 */
public final class AppPasswordChangeDialog extends PasswordChangeDialog {
	
	private static final long serialVersionUID = 1L;
	private static final String TITLE = "Kennwort ändern";

	/**
	 * @param parent Elternfenster oder null
	 * @param dbURL database connect url
	 * @param username user to change the password for
	 * @param editableUsername whether user may choose name himself
	 */
	public AppPasswordChangeDialog(Window parent, String dbURL, String username, boolean editableUsername) {
		super((parent != null) ? parent : lastOwnerlessWindow(), TITLE, dbURL, username, editableUsername);
	}

	/**
	 * The last entry of getOwnerlessWindows is taken as the most recently created one. Returns
	 * null when none exist, and the dialog then has no owner.
	 */
	private static Window lastOwnerlessWindow() {
		final Window[] oWins = Window.getOwnerlessWindows();
		return (oWins.length > 0) ? oWins[oWins.length - 1] : null;
	}

}
