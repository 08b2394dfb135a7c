package xcnf.core.view.form.builder;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;

import xcnf.core.view.select.TmpLinkSelectPane;

/**
 * Select pane of a link element of a mask: holds the place in the mask until the select dialog
 * panel of the linked view is made, and then shows that panel.
 */
final class XtLinkSelectPane extends TmpLinkSelectPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the background of the given panel is taken. RdNoBorder leaves the pane's own border.
	 */
	XtLinkSelectPane(JPanel panel, Border border, String css) {
		super();
		setLayout(new BorderLayout());
		setBackground(panel.getBackground());
		if (border != null && !(border instanceof RdNoBorder)) {
			setBorder(border);
		}
	}

	@Override
	public void rebuild(JPanel panel) {
		// The pane may already be shown, so its old content goes and the layout is redone and
		// repainted.
		removeAll();
		add(panel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
