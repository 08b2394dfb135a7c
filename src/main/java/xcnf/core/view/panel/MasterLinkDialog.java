package xcnf.core.view.panel;

import java.awt.Window;

import xcnf.core.view.link.LinkDesc;

/**
 * Dialog eines Links vom Typ 10: der dort erfasste Master-Datensatz wird beim Schließen ohne Rückfrage gespeichert.
 */
final class MasterLinkDialog extends LinkDialog {

	private static final long serialVersionUID = 1L;

	MasterLinkDialog(final Window owner, final LinkDesc linkDesc) {
		super(owner, linkDesc);
	}

	@Override
	boolean askOnClose() {
		// The master record is stored on close without a question.
		return false;
	}
}
