/*
 * Modal dialog that asks for a view name, with a labelled text field filled with an optional
 * default and OK and cancel buttons ordered by the look-and-feel. open builds it, centres it on
 * the parent and blocks in setVisible until a button hides it, then reads the answer from
 * myReturn.
 */
package xcnf.core.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import xcnf.core.Labels;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.XJLabel;
import xcnf.core.swing.XJTextField;
import xcnf.core.util.Utilities;

public final class ViewNameDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final int OK_ANSWER = 1;
	private static final int CANCEL_ANSWER = 3;
	/**
	 * Stays 0 when the window is closed through its frame, so open then returns null, as it does
	 * for cancel.
	 */
	private int myReturn;
	private final JTextField myTextField = new XJTextField();
	final JButton okButton = new XJButton(Labels.okLabel());

	private ViewNameDialog(Frame parent, String defaultValue) {
		super(parent, true);
		init(defaultValue);
	}

	private void init(String defaultValue) {
		okButton.addActionListener(L -> {
			myReturn = OK_ANSWER;
			setVisible(false);
		});
		JButton cancelButton = new XJButton(Labels.cancelLabel());
		cancelButton.addActionListener(L -> {
			myReturn = CANCEL_ANSWER;
			setVisible(false);
		});

		JPanel textPanel = new JPanel(new BorderLayout());
		JLabel label = new XJLabel("View name  ");
		textPanel.add(label, BorderLayout.WEST);
		if (defaultValue != null) {
			myTextField.setText(defaultValue);
			// Sizes the field to the default text; a 5-character default gives 5 columns.
			myTextField.setColumns(defaultValue.length());
		}
		textPanel.add(myTextField, BorderLayout.CENTER);
		textPanel.setBorder(DialogHelper.defaultContentBorder());

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(JDialogs.newOkCancelOptionPane(okButton, cancelButton), BorderLayout.EAST);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(textPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		this.setTitle("View name");
		pack();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Focus is requested on OK each time the dialog is shown, so the button rather than
			// the text field starts focused.
			okButton.requestFocus();
		}

		super.setVisible(visible);
	}

	/**
	 * Display the {@code ViewNameDialog}. This method doesn't return until the
	 * dialog is closed. This returns the text entered in the text field, or
	 * {@code null} if the dialog was closed by clicking on the cancel button.
	 * 
	 * @return entered text by through text field
	 */
	public static String open(Frame parent, String defaultValue) {
		ViewNameDialog dialog = new ViewNameDialog(parent, defaultValue);
		Utilities.centerDialogToReference(dialog, parent);
		dialog.setVisible(true);
		// Runs only after the modal dialog has been hidden; the entered text is returned only when
		// OK was pressed.
		return (dialog.myReturn == OK_ANSWER) ? dialog.myTextField.getText() : null;
	}
}
