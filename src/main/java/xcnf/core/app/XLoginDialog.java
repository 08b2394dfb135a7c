/*
 * Shows a modal login form for one application id and turns the entered user name and password
 * into a ViewContext through XLogin.doLogin. The constructor only builds the dialog; a caller
 * shows it, and after it closes reads getViewContext. A failed attempt shows a warning, clears the
 * password and keeps the dialog open, while success hides and disposes it. Cancel and the window's
 * close button both go to the caller's cancelAction, and a third button opens the password change
 * dialog for the user name typed at that moment.
 */
package xcnf.core.app;

import com.google.common.base.Strings;

import info.clearthought.layout.TableLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import xcnf.core.Labels;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.dialog.DialogHelper;

public final class XLoginDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String TITLE = "Anmelden";
	private static final String LABEL_USERNAME = "Benutzername";
	private static final String LABEL_PASSWORD = "Kennwort";
	private static final String BUTTON_LABEL_OK = Labels.okLabel();
	private static final String BUTTON_LABEL_CANCEL = Labels.cancelLabel();
	private static final String BUTTON_LABEL_CHANGE = "Kennwort ändern";
	/**
	 * Column count of both input fields; it is public, so other code can read it.
	 */
	public static final int FILED_LENGTH = 28;
	/**
	 * Passed unchanged to XLogin.doLogin and to the password change dialog.
	 */
	private final int appId;

	private final JTextField usernameField;
	private final JPasswordField passwordField;

	/**
	 * Result of the last doLogin call: null until a login succeeds, and set back to null by a
	 * failed attempt.
	 */
	private ViewContext loginViewContext;

	public XLoginDialog(int appId, String username, String password,
			Consumer<AWTEvent> cancelAction) {
		// A null owner with modal set to true means setVisible(true) blocks the caller until the
		// dialog is hidden.
		super((Frame) null, TITLE, true);
		this.appId = appId;

		// The prefilled values may be null or empty; an empty user name leaves the focus in the
		// name field.
		usernameField = new JTextField(username, FILED_LENGTH);
		passwordField = new JPasswordField(password, FILED_LENGTH);

		double[][] sizes = { { TableLayout.PREFERRED, 7, TableLayout.FILL },
				{ TableLayout.PREFERRED, 7, TableLayout.PREFERRED } };

		JPanel formPane = new JPanel(new TableLayout(sizes));
		formPane.setBorder(DialogHelper.defaultFormBorder());
		formPane.add(new JLabel(LABEL_USERNAME + ':'), "0,0");
		formPane.add(usernameField, "2,0");

		formPane.add(new JLabel(LABEL_PASSWORD + ':'), "0,2");
		formPane.add(passwordField, "2,2");
		// die ActionListeners müssen nicht entfernt werden, weil der Dialog
		// disposed wird, wenn Login erfolgreich ist
		passwordField.addActionListener(event -> okClicked());
		
		// This button is also made the root pane's default button below, so Enter in the name
		// field presses it as well.
		JButton okButton = new JButton(BUTTON_LABEL_OK);
		okButton.addActionListener(event -> okClicked());

		JButton cancelButton = new JButton(BUTTON_LABEL_CANCEL);
		// The caller decides what cancelling does; nothing here hides or disposes the dialog.
		cancelButton.addActionListener(cancelAction::accept);

		JButton kennwortButton = new JButton(BUTTON_LABEL_CHANGE);
		// The user name is read at click time, so whatever is typed then is prefilled in the
		// change dialog, and this dialog stays open behind it.
		kennwortButton.addActionListener(
				event -> XPasswordChangeDialog.showPasswordChangeDialog(appId, getUser()));

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPane.add(okButton);
		buttonPane.add(cancelButton);
		buttonPane.add(kennwortButton);

		// Füge Formularteil und Tastenteil zum Inhaltsfenster zusammen
		JPanel contentPane = new JPanel(new BorderLayout());
		contentPane.add(formPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.SOUTH);
		getContentPane().add(contentPane);

		// The window is sized from the preferred sizes of the labels, fields and buttons added
		// above, then fixed by setResizable(false).
		pack();

		setResizable(false);
		getRootPane().setDefaultButton(okButton);
		// im Fall, dass schon ein Nutzer eingetragen ist,
		// wo liegt dann ggf. der Focus? --> Fokus auf Password
		usernameField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				// The listener removes itself on the first focus gain, so a prefilled field is
				// skipped only once, and a later click back into it keeps the focus there.
				usernameField.removeFocusListener(this);
				String text = usernameField.getText();
				if ((null != text) && (!text.isEmpty())) {
					// With a prefilled name, the focus moves on to the next component in the focus
					// traversal order.
					usernameField.transferFocus();
				}
			}
		});
		passwordField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				// The password field works the same way: a prefilled password passes the focus on
				// at its first focus gain, so with both fields filled the focus leaves both
				// fields.
				passwordField.removeFocusListener(this);
				char[] text = passwordField.getPassword();
				if ((null != text) && (text.length > 0)) {
					passwordField.transferFocus();
				}
			}
		});

		// The title bar close button does nothing by itself; the listener below forwards the
		// WindowEvent to cancelAction, the same consumer the cancel button gets with its
		// ActionEvent.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				cancelAction.accept(event);
			}
		});

	}

	/**
	 * Refills the fields after a failed attempt and puts the focus where input is still missing:
	 * the name field when the user is empty, otherwise the password field, and past it when a
	 * password is given. okClicked passes a null password, so the focus lands in the emptied
	 * password field.
	 */
	private void reset(String user, String password) {
		usernameField.setText(user);
		passwordField.setText(password);
		if (Strings.isNullOrEmpty(user)) {
			usernameField.requestFocus();
			return;
		}
		passwordField.requestFocus();
		if (Strings.isNullOrEmpty(password)) {
			return;
		}
		passwordField.transferFocus();
	}

	public final ViewContext getViewContext() {
		return loginViewContext;
	}

	public final String getUser() {
		return usernameField.getText();
	}

	public final String getPassword() {
		// Builds a new String from the field's char array on each call.
		return new String(passwordField.getPassword());
	}

	private void okClicked() {
		// The checks short-circuit, so an empty name or password shows the warning without calling
		// doLogin, and loginViewContext is assigned only when both are present. For example, with
		// a user set and the password empty, no login is tried, the warning appears and reset
		// keeps the name.
		if (Strings.isNullOrEmpty(getUser()) || Strings.isNullOrEmpty(getPassword())
				|| ((loginViewContext = XLogin.doLogin(appId, getUser(), getPassword())) == null)) {
			String msg = "Möglicherweise ist der Benutzername oder das Kennwort falsch.\n"
					+ "Geben Sie Benutzername und Kennwort noch einmal ein.";
			JOptionPane.showMessageDialog(null, msg, "Anmeldung", JOptionPane.WARNING_MESSAGE);
			reset(getUser(), null);
			return;
		}
		// Only a non-null context reaches this point; disposing ends the modal wait of whoever
		// showed the dialog.
		hideAndDispose();
	}

	private void hideAndDispose() {
		setVisible(false);
		dispose();
	}

}
