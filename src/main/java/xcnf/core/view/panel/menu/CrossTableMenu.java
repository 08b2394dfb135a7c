/*
 * Single shared instance of a stateless context menu entry for the cross table function.
 */
package xcnf.core.view.panel.menu;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.panel.StdFunc;

/**
 * Menüpunkt für die Kreuztabelle, nur wenn sie in den Einstellungen eingeschaltet ist.
 */
public final class CrossTableMenu implements ContextMenuEntry {

	private static final CrossTableMenu INSTANCE = new CrossTableMenu();

	private CrossTableMenu() {
	}

	public static CrossTableMenu of() {
		return INSTANCE;
	}

	@Override
	public void addTo(final JComponent menu, final ActionProvider actionProvider) {
		// The setting is read on every call, so a menu built after the setting changes follows the
		// new value. The item is still left out if the view offers no cross table action.
		if (XCNFSettings.getInstance().isCrossTable()) {
			actionProvider.getAction(StdFunc.ActionType.CROSS_TABLE).ifPresent(action -> menu.add(new JMenuItem(action)));
		}
	}
}
