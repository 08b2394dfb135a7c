/*
 * Lets a user change a database account password from a modal form. okClicked checks the entered
 * name and passwords in order, then changePwd logs in over JDBC with the old password and passes
 * the new one as a driver connection property; driver error codes become readable messages. The
 * success flag is cleared on every OK or Cancel and set only by a successful change, and it
 * decides whether getChangedPassword returns anything. The constructor builds and centers the
 * form, and setVisible schedules the initial focus when the dialog is shown.
 */
package xcnf.core.app;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.awt.LabeledPairLayout;
import xcnf.core.swing.dialog.DefaultDialog;
import xcnf.core.swing.dialog.DialogHelper;
import xcnf.core.util.Loggers;

/**
 * Dieser Dialog dient zum Ändern des Passworts eines Benutzerkontos.
 */
public class PasswordChangeDialog extends DefaultDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(PasswordChangeDialog.class);

	private final JTextField nameField;
	private final JPasswordField oldPasswordField;
	private final JPasswordField newPasswordField;
	private final JPasswordField newPasswordConfirmField;

	private boolean success;
	private final String jdbcUrl;

	/**
	 * Erstellt einen modalen Dialog mit Datenbankverbindung.
	 * 
	 * @param parent
	 *          Das zugehörige Fenster
	 * @param title
	 *          Dialogtitel
	 * @param jdbcUrl
	 *          URL der Datenbank-Instanz
	 * @param username
	 *          Benutzername
	 * @param editableUsername
	 *          true falls der Benutzername editiert werden darf
	 */
	public PasswordChangeDialog(Window parent, String title, String jdbcUrl, String username, boolean editableUsername) {
		super(parent, title, true, (byte) 3, true);
		this.jdbcUrl = jdbcUrl;
		success = false;
		// Making OK the root pane's default button lets Enter in any field press it.
		getRootPane().setDefaultButton(getOkButton());

		// A null name is left as is; getUserName trims again, so spaces typed later are ignored
		// too.
		if (username != null) username = username.trim();
		nameField = new JTextField(username, 28);
		nameField.setEditable(editableUsername);
		oldPasswordField = new JPasswordField(28);
		newPasswordField = new JPasswordField(28);
		newPasswordConfirmField = new JPasswordField(28);

		// GUI

		JPanel inputPane = new JPanel(new LabeledPairLayout());
		inputPane.add(new JLabel("Benutzer:"), "label");
		inputPane.add(nameField, "field");
		inputPane.add(new JLabel("Altes Kennwort:"), "label");
		inputPane.add(oldPasswordField, "field");
		inputPane.add(new JLabel("Neues Kennwort:"), "label");
		inputPane.add(newPasswordField, "field");
		inputPane.add(new JLabel("Kennwortbestätigung:"), "label");
		inputPane.add(newPasswordConfirmField, "field");
		inputPane.setBorder(DialogHelper.defaultFormBorder());
		setContent(inputPane);

		pack();
		setResizable(false);

		// Dialog mittig zum Bildschirm positionieren
		Dimension dialogSize = getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers on the primary screen: a 400x200 dialog on a 1920x1080 screen gets x = 760 and y
		// = 440. A dialog larger than the screen gets negative coordinates.
		int x = (screenSize.width - dialogSize.width) / 2;
		int y = (screenSize.height - dialogSize.height) / 2;
		setBounds(x, y, dialogSize.width, dialogSize.height);
	}

	// ---------------------------

	@Override
	public final JRootPane getRootPane() {
		// This and the next four overrides only delegate. The constructor calls all five, and
		// making them final keeps a subclass override from running before that subclass's own
		// fields are set.
		return super.getRootPane();
	}
	
	@Override
	public final void pack() {
		super.pack();
	}
	
	@Override
	public final void setResizable(boolean resizable) {
		super.setResizable(resizable);
	}
	
	@Override
	public final Dimension getSize() {
		return super.getSize();
	}

	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}

	@Override
	public void setVisible(boolean b) {
		// Focus is queued only on a change from hidden to shown, and before super.setVisible. A
		// modal dialog blocks in that call, so the queued task runs on the event thread once the
		// dialog is up.
		if (b && !isVisible()) SwingUtilities.invokeLater(this::handleInitialFocus);
		super.setVisible(b);
	}

	private void handleInitialFocus() {
		String benutzer = getUserName();
		// Example: created with username "scott" and an uneditable name field, focus goes to the
		// old password field. The name field gets focus only when it is empty and editable.
		if (benutzer.isEmpty() && nameField.isEditable()) {
			nameField.requestFocus();
		} else {
			oldPasswordField.requestFocus();
		}
	}

	// ---------------------------

	@Override
	public void okClicked(ActionEvent ev) {
		// Reset first, so a failed or incomplete attempt leaves getChangedPassword empty.
		success = false;
		String benutzer = getUserName();
		// Each check below shows a message and returns with the dialog still open. The fields are
		// checked in form order, so only the first problem is reported.
		if (benutzer.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Bitte geben Sie Ihren Benutzernamen ein.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// alte und neue Kennwörter
		String passWordAlt = String.valueOf(oldPasswordField.getPassword());
		if (passWordAlt.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Bitte geben Sie Ihr bisheriges Kennwort ein.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		String passWordNeu = String.valueOf(newPasswordField.getPassword());
		if (passWordNeu.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Bitte geben Sie Ihr neues Kennwort ein.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		String passWordNeu2 = String.valueOf(newPasswordConfirmField.getPassword());
		if (passWordNeu2.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Bitte geben Sie die Kennwortbestätigung ein.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Compared only after both new entries are known to be non-empty.
		if (!passWordNeu.equals(passWordNeu2)) {
			JOptionPane.showMessageDialog(this, "Kennwortbestätigung ist nicht korrekt - Kennwort wurde nicht geändert.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (passWordNeu.indexOf(34) >= 0) { // '"'
			JOptionPane.showMessageDialog(this, "Das neue Kennwort darf das Zeichen \" nicht enthalten.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The login in changePwd blocks the event thread. The wait cursor marks that time, and the
		// finally block restores the cursor even if changePwd throws.
		Component caller =  xcnf.core.swing.SwingUtilities.getComponent(ev);
		xcnf.core.swing.SwingUtilities.mouseWait(caller);
		try {
			success = changePwd(benutzer, passWordAlt, passWordNeu);
		} finally {
			xcnf.core.swing.SwingUtilities.mouseDefault(caller);
		}
		
		// On failure changePwd has already shown the reason, and the dialog stays open for another
		// try.
		if (success) {
			JOptionPane.showMessageDialog(this, "Das Kennwort des Benutzers " + benutzer + " wurde geändert.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			setVisible(false);
			dispose();
		}
	}

	@Override
	public void cancelClicked(ActionEvent ev) {
		success = false;
		setVisible(false);
		dispose();
	}

	// ---------------------------

	/**
	 * Liefert das neue Kennwort des Benutzers, falls es erfolgreich geändert
	 * wurde.
	 * 
	 * @return {@link Optional<String>}
	 */
	public final Optional<String> getChangedPassword() {
		// Reads the field at call time, so after a successful change it returns the entered new
		// password. After Cancel or a failed attempt it returns empty.
		return success ? Optional.of(String.valueOf(newPasswordField.getPassword())) : Optional.empty();
	}

	/**
	 * Liefert den Text des "Benutzer"-Feldes.
	 * 
	 * @return {@link String}
	 */
	public final String getUserName() {
		return nameField.getText().trim();
	}

	/**
	 * Liefert die beim Erzeugen übergebene URL zur Datenbank-Instanz.
	 * 
	 * @return {@link String}
	 */
	public final String getDBURL() {
		return jdbcUrl;
	}

	/**
	 * Meldet den Benutzer mit dem alten Kennwort an der Datenbank an und lässt
	 * dabei vom JDBC-Treiber das neue Kennwort setzen. Bei einem Fehler wird eine
	 * Meldung angezeigt.
	 * 
	 * @param usr
	 *          Benutzername
	 * @param oldPwd
	 *          altes Kennwort
	 * @param newPwd
	 *          neues Kennwort
	 * @return true bei Erfolg
	 */
	private boolean changePwd(String usr, String oldPwd, String newPwd) {
		// The old password logs in, and the driver is asked through the newPassword property to
		// replace it during that login.
		Properties props = new Properties();
		props.setProperty("user", usr);
		props.setProperty("password", oldPwd);
		props.setProperty("oracle.jdbc.newPassword", newPwd);

		// The connection is only opened and then closed at once by try-with-resources; a completed
		// login counts as success.
		try (Connection con = DriverManager.getConnection(jdbcUrl, props);) {

		} catch (SQLException exc) {
			Loggers.logHandledThrowable(logger, exc);
			String grund, interPseudo = "Keine Berechtigung zum Ändern des Kennworts oder ungültiges neues Kennwort.";
			// Example: code 28000 selects the locked-account text. Any code not listed gets the
			// general text about missing rights or an invalid new password.
			final int errnr = exc.getErrorCode();
			switch (errnr) {
				case 1017: // ORA-01017: invalid username/password; logon denied
					grund = "Der Benutzername oder das alte Kennwort ist falsch.";
					break;
				case 28000: // account is locked
					grund = "Das Benutzerkonto ist gesperrt. Bitte kontaktieren Sie Ihren System-Administrator.";
					break;
				case 28003: // new password rejected
					grund = "Das neue Kennwort ist ungültig. Bitte beachten Sie die Vorgaben zur Passwort-Sicherheit.";
					break;
				default:
					grund = interPseudo;
			}
			String txt = "Das Kennwort des Benutzers " + usr + " kann nicht geändert werden.\n" + grund;
			// The exception text is appended after the readable reason.
			txt += "\n\nGrund:\n" + exc.toString();
			xcnf.core.swing.SwingUtilities.showMessageDialogC(this, txt, this.getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

}
