package xcnf.core.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import xcnf.core.Labels;
import xcnf.core.swing.XJButton;

/**
 * A dialog with a content and a row of OK and Cancel buttons. Subclasses react in
 * {@link #okClicked(ActionEvent)} and {@link #cancelClicked(ActionEvent)}; closing the window
 * counts as cancel.
 */
public class DefaultDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Flags of the buttons to show. */
	public static final byte OK_BUTTON = 1;
	public static final byte CANCEL_BUTTON = 2;

	private final JButton okButton = new XJButton(Labels.okLabel());
	private final JButton cancelButton = new XJButton(Labels.cancelLabel());
	private final JPanel contentPanel = new JPanel(new BorderLayout());

	/**
	 * @param buttons         the buttons to show, an or of {@link #OK_BUTTON} and
	 *                        {@link #CANCEL_BUTTON}
	 * @param escapeCancels   whether the Escape key cancels the dialog
	 */
	public DefaultDialog(Window owner, String title, boolean modal, byte buttons, boolean escapeCancels) {
		// DEFAULT_MODALITY_TYPE is application modal.
		super(owner, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
		okButton.addActionListener(this::okClicked);
		cancelButton.addActionListener(this::cancelClicked);
		JPanel buttonPanel = new JPanel();
		JDialogs.addOkCancelOption(buttonPanel, okButton, cancelButton);
		// Both buttons are laid out and the flags only hide them; e.g. buttons 1 shows OK alone.
		okButton.setVisible((buttons & OK_BUTTON) != 0);
		cancelButton.setVisible((buttons & CANCEL_BUTTON) != 0);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// The window does not close by itself; the listener routes closing through cancelClicked,
		// so subclasses see it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				cancelClicked(new ActionEvent(DefaultDialog.this, ActionEvent.ACTION_PERFORMED, "cancel"));
			}
		});
		if (escapeCancels) {
			// Bound in the map of the focused window, so Escape works whichever child has the
			// focus.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
			getRootPane().getActionMap().put("cancel", new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent event) {
					cancelClicked(event);
				}
			});
		}
	}

	/** Puts the component in the middle of the dialog. */
	public void setContent(JComponent content) {
		// Replaces any earlier content.
		contentPanel.removeAll();
		contentPanel.add(content, BorderLayout.CENTER);
	}

	public JButton getOkButton() {
		return okButton;
	}

	/** Closes the dialog. */
	public void okClicked(ActionEvent event) {
		// A subclass that overrides this must call it, or close the dialog itself, for the dialog
		// to close.
		setVisible(false);
		dispose();
	}

	/** Closes the dialog. */
	public void cancelClicked(ActionEvent event) {
		setVisible(false);
		dispose();
	}
}
