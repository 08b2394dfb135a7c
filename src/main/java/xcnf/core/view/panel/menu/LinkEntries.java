/*
 * Shared stateless entry that adds one menu item for each link action, in the order the provider
 * returns them. An empty list adds nothing.
 */
package xcnf.core.view.panel.menu;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Die Links des ViewPanels, die im Kontextmenü erscheinen sollen.
 */
public final class LinkEntries implements ContextMenuEntry {

	private static final LinkEntries INSTANCE = new LinkEntries();

	private LinkEntries() {
	}

	public static LinkEntries of() {
		return INSTANCE;
	}

	@Override
	public void addTo(final JComponent menu, final ActionProvider actionProvider) {
		actionProvider.getLinkActions().forEach(action -> menu.add(new JMenuItem(action)));
	}
}
