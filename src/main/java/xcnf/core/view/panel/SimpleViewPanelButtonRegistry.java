package xcnf.core.view.panel;

import javax.swing.JButton;

import xcnf.core.view.panel.buttonbar.ButtonRegistry;

/**
 * Trägt die Buttons der Buttonleiste in die Button-Tabelle des {@link SimpleViewPanel}s ein.
 */
final class SimpleViewPanelButtonRegistry implements ButtonRegistry {

	private final SimpleViewPanel viewPanel;

	SimpleViewPanelButtonRegistry(final SimpleViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	@Override
	public void register(final StdFunc.ActionType actionType, final JButton button) {
		// One button per action type; registering a type again replaces the earlier button.
		viewPanel.menuButtons.put(actionType, button);
	}
}
