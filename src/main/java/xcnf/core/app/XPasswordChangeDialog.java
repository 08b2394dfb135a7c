/*
 * Lets a user change their password in a modal dialog that asks for the user name, the old
 * password, the new password and its confirmation. OK first checks that no field is empty and that
 * the new password and the confirmation match, showing one message for each failed check and
 * leaving the dialog open. It then logs in with the old password through XLogin.doLogin to get a
 * ViewContext, hands that context to Login.changePasswd, and closes the dialog after the success
 * message. Once the temporary context exists, it is destroyed on every path.
 */
package xcnf.core.app;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.context.Login;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.dialog.DialogHelper;
import xcnf.core.util.Utilities;

final class XPasswordChangeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(XPasswordChangeDialog.class);
	
	// Konstanten für Anzeigeelement
	private static final String BUTTON_LABEL_OK = Labels.okLabel();
	private static final String BUTTON_LABEL_CANCEL = Labels.cancelLabel();

	/**
	 * Column count for all four fields, the name field included.
	 */
	private static final int PASSWORD_FIELD_LENGTH = 28;

	/**
	 * Used only to log in with the old password.
	 */
	private final int appId;
	private final JTextField name;
	private final JPasswordField passwdAlt;
	private final JPasswordField passwdNeu;
	private final JPasswordField passwdBestaetigung;

	/**
	 * Private, so instances come only from showPasswordChangeDialog; the name field stays
	 * editable, so the prefilled name can be changed before OK.
	 */
	private XPasswordChangeDialog(int appId, String user) {
		super((Frame) null, "Kennwort ändern", true);
		this.appId = appId;

		name = new JTextField(user, PASSWORD_FIELD_LENGTH);
		passwdAlt = new JPasswordField(PASSWORD_FIELD_LENGTH);
		passwdNeu = new JPasswordField(PASSWORD_FIELD_LENGTH);
		passwdBestaetigung = new JPasswordField(PASSWORD_FIELD_LENGTH);

		double[][] sizes = { { TableLayout.PREFERRED, 7, TableLayout.FILL },
				{ TableLayout.PREFERRED, 7, TableLayout.PREFERRED, 7, TableLayout.PREFERRED, 7,
						TableLayout.PREFERRED } };

		JPanel formPane = new JPanel(new TableLayout(sizes));
		formPane.setBorder(DialogHelper.defaultFormBorder());
		formPane.add(new JLabel("Benutzername:"), "0,0");
		formPane.add(name, "2,0");
		formPane.add(new JLabel("Altes Kennwort:"), "0,2");
		formPane.add(passwdAlt, "2,2");
		formPane.add(new JLabel("Neues Kennwort:"), "0,4");
		formPane.add(passwdNeu, "2,4");
		formPane.add(new JLabel("Kennwortbestätigung:"), "0,6");
		formPane.add(passwdBestaetigung, "2,6");

		JButton okButton = new JButton(BUTTON_LABEL_OK);
		okButton.addActionListener(event -> okClicked());
		JButton cancelButton = new JButton(BUTTON_LABEL_CANCEL);
		cancelButton.addActionListener(event -> cancelClicked());
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPane.add(okButton);
		buttonPane.add(cancelButton);

		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(formPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.SOUTH);
		getContentPane().add(contentPane);

		pack();
		Utilities.centerDialogToReference(this, null);
		setResizable(false);
		// Enter in any field presses OK through the default button.
		getRootPane().setDefaultButton(okButton);
	}

	public static void showPasswordChangeDialog(int appId, String user) {
		// The dialog is modal, so this call returns only once the dialog is hidden: by a
		// successful OK, by Cancel, or by the window's close button, which hides it by default.
		new XPasswordChangeDialog(appId, user).setVisible(true);
	}

	private void okClicked() {
		String userName = name.getText();
		// Only an exactly empty name is refused here; a name made of blanks passes on to the
		// login.
		if ("".equals(userName)) {
			JOptionPane.showMessageDialog(null, "Bitte geben Sie Ihren Benutzernamen ein.");
			return;
		}
		if (passwdAlt.getPassword().length == 0) {
			JOptionPane.showMessageDialog(null, "Bitte geben Sie Ihr bisheriges Kennwort ein.");
			return;
		}
		if (passwdNeu.getPassword().length == 0) {
			JOptionPane.showMessageDialog(null, "Bitte geben Sie Ihr neues Kennwort ein.");
			return;
		}
		if (passwdBestaetigung.getPassword().length == 0) {
			JOptionPane.showMessageDialog(null, "Bitte geben Sie Ihre Kennwortbestätigung ein.");
			return;
		}
		// Arrays.equals compares the two char arrays element by element, so "abc" against "abd"
		// fails and no login is tried.
		if (!Arrays.equals(passwdNeu.getPassword(), passwdBestaetigung.getPassword())) {
			JOptionPane.showMessageDialog(null,
					"Kennwortbestätigung ist nicht korrekt - Kennwort wurde nicht geändert.");
			return;
		}

		// Declared outside the try so the finally block can destroy whatever context doLogin
		// returned, whether the change succeeded, was refused or threw.
		ViewContext oldLoginContext = null;
		try {
			// Logging in with the old password checks it; a null result leads to the refusal
			// message below without calling changePasswd.
			oldLoginContext = XLogin.doLogin(appId, userName, String.valueOf(passwdAlt.getPassword()));
			if ((oldLoginContext == null) || (Login.changePasswd(oldLoginContext, userName,
					String.valueOf(passwdAlt.getPassword()), String.valueOf(passwdNeu.getPassword())))) {
				String msg = "Keine Berechtigung zum Ändern des Kennworts von Benutzer " + userName
						+ " - Kennwort wurde nicht geändert.";
				JOptionPane.showMessageDialog(null, msg);
				return;
			}
			JOptionPane.showMessageDialog(null, "Kennwort des Benutzers " + userName + " wurde geändert.");

			// The dialog is hidden and disposed only here; every message path before this keeps
			// the entries for another try.
			setVisible(false);
			dispose();

		} catch (Exception exc) {
			// Any exception from the login or the change is logged with its cause, and the dialog
			// stays open.
			logger.atError().setCause(exc).log();
			JOptionPane.showMessageDialog(null,
					"Beim Ändern des Kennworts ist ein Fehler aufgetreten - Kennwort wurde nicht geändert.");
		} finally {
			if (oldLoginContext != null) {
				oldLoginContext.destroy();
			}
		}
	}

	/**
	 * Discards the entries without any login or change call.
	 */
	private void cancelClicked() {
		setVisible(false);
		dispose();
	}
}
