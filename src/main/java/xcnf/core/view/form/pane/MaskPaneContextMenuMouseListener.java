package xcnf.core.view.form.pane;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import xcnf.core.view.panel.ViewPanel;

/**
 * Opens the context menu of the view panel on the free area of a mask.
 */
final class MaskPaneContextMenuMouseListener extends MouseAdapter {

	private final ViewPanel viewPanel;

	MaskPaneContextMenuMouseListener(ViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	/**
	 * Some platforms set the popup trigger on press and others on release, so both events are
	 * checked.
	 */
	@Override
	public void mousePressed(MouseEvent event) {
		openMenu(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		openMenu(event);
	}

	private void openMenu(MouseEvent event) {
		// A listener made without a panel never opens a menu.
		if (event.isPopupTrigger() && viewPanel != null) {
			viewPanel.openContextMenu(event);
		}
	}
}
