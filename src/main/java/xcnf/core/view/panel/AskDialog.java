package xcnf.core.view.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import xcnf.core.Labels;

/**
 * Modaler Dialog, der die Werte einer {@link AskPane} für eine Zeile erfragt.
 */
final class AskDialog {

	private AskDialog() {
	}

	/**
	 * Zeigt die Werte der Zeile und übernimmt sie bei OK in das Modell.
	 *
	 * @return true wenn mit OK bestätigt wurde
	 */
	static boolean open(final Component anchor, final String title, final AskPane askPane, final int row) {
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(anchor), title, JDialog.DEFAULT_MODALITY_TYPE);
		// A one-element array, because the lambda can't assign a local; only OK sets it.
		final boolean[] ok = new boolean[1];
		// Filled before the dialog is built, so the fields show the row's current values.
		askPane.fill(row);
		final JButton okButton = new JButton(Labels.okLabel());
		okButton.addActionListener(e -> {
			ok[0] = true;
			dialog.dispose();
		});
		final JButton cancelButton = new JButton(Labels.cancelLabel());
		cancelButton.addActionListener(e -> dialog.dispose());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		final JPanel content = new JPanel(new BorderLayout());
		content.setBorder(new EmptyBorder(8, 8, 8, 8));
		content.add(askPane, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
		dialog.setLocationRelativeTo(anchor);
		// The dialog is modal: setVisible returns only after OK or Cancel has disposed it.
		dialog.setVisible(true);
		// Detaches the pane from the closed dialog before its values are read.
		content.remove(askPane);
		// Cancel or the window's close button leave ok false, and the row stays unchanged.
		if (ok[0]) {
			askPane.store(row);
		}
		return ok[0];
	}
}
