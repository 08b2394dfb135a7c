package xcnf.core.view.panel;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import xcnf.core.view.Viewlet;
import xcnf.core.view.link.LinkDesc;

/**
 * Modaler Dialog mit dem verlinkten ViewPanel eines Links. Beim Schließen wird nach dem Speichern gefragt.
 */
class LinkDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * transient, so the panel is not serialised with the dialog.
	 */
	private final transient ViewPanel viewPanel;

	LinkDialog(final Window owner, final LinkDesc linkDesc) {
		// Without a detail title the link name becomes the title.
		super(owner, linkDesc.detailTitle == null ? linkDesc.linkName : linkDesc.detailTitle, DEFAULT_MODALITY_TYPE);
		viewPanel = linkDesc.linkedPanel;
		getContentPane().add(viewPanel.getComponent(), BorderLayout.CENTER);
		// The window won't close by itself; the listener below decides.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent event) {
				// Only CANCEL from the save check keeps the dialog open; any other answer closes
				// it.
				if (viewPanel.checkForSave(askOnClose()) != Viewlet.SaveType.CANCEL) {
					dispose();
				}
			}
		});
		pack();
	}

	/**
	 * @return ob vor dem Speichern beim Schließen gefragt wird
	 */
	boolean askOnClose() {
		// Subclasses return false to store without asking on close.
		return true;
	}

	final ViewPanel getViewPanel() {
		return viewPanel;
	}
}
