/*
 * Hands a SimpleViewPanel's actions to menus: standard actions are looked up by type, and link
 * actions are taken from the detail buttons of the links marked for the context menu.
 */
package xcnf.core.view.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JButton;

import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.panel.menu.ActionProvider;

/**
 * Liefert die Aktionen eines {@link SimpleViewPanel}s: die Standardfunktionen und die Links mit Kontextmenü-Eintrag.
 */
final class ViewPanelActionProvider implements ActionProvider {

	private final SimpleViewPanel viewPanel;

	ViewPanelActionProvider(final SimpleViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	@Override
	public Optional<Action> getAction(final StdFunc.ActionType actionType) {
		// A null action from the panel becomes an empty Optional.
		return Optional.ofNullable(viewPanel.getAction(actionType));
	}

	@Override
	public List<Action> getLinkActions() {
		final List<Action> actions = new ArrayList<>();
		final LinkDesc[] linkDescs = viewPanel.getLinkDescs();
		final JButton[] buttons = viewPanel.getDetailButtons();
		if (linkDescs == null) {
			return actions;
		}
		// Links and detail buttons are paired by index up to the shorter array; a link without a
		// button is skipped.
		for (int i = 0; i < linkDescs.length && i < buttons.length; i++) {
			if (linkDescs[i].contextMenu && buttons[i] != null) {
				actions.add(buttons[i].getAction());
			}
		}
		return actions;
	}
}
