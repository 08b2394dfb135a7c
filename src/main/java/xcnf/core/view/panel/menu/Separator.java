/*
 * Shared stateless entry that adds a separator only after an existing item that is not itself a
 * separator.
 */
package xcnf.core.view.panel.menu;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Trennlinie im Kontextmenü; am Anfang und doppelt wird keine eingefügt.
 */
public final class Separator implements ContextMenuEntry {

	private static final Separator INSTANCE = new Separator();

	private Separator() {
	}

	public static Separator of() {
		return INSTANCE;
	}

	@Override
	public void addTo(final JComponent menu, final ActionProvider actionProvider) {
		// A JMenu keeps its items in its popup, so the JMenu's own getComponents would not list
		// them. For a JMenu, getMenuComponents is asked instead.
		final Component[] items = menu instanceof JMenu subMenu ? subMenu.getMenuComponents() : menu.getComponents();
		if (items.length > 0 && !(items[items.length - 1] instanceof JPopupMenu.Separator)) {
			menu.add(new JPopupMenu.Separator());
		}
	}
}
