/*
 * Groups nested entries under a labelled JMenu. The nested entries are added to the submenu first,
 * and the submenu joins the parent only if they produced at least one item.
 */
package xcnf.core.view.panel.menu;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Untermenü mit weiteren Einträgen; ohne vorhandene Einträge erscheint es nicht.
 */
public final class SubMenuEntry implements ContextMenuEntry {

	private final String label;
	private final List<ContextMenuEntry> entries;

	private SubMenuEntry(final String label, final List<ContextMenuEntry> entries) {
		this.label = label;
		this.entries = entries;
	}

	public static SubMenuEntry of(final String label, final ContextMenuEntry... entries) {
		return new SubMenuEntry(label, List.of(entries));
	}

	@Override
	public void addTo(final JComponent menu, final ActionProvider actionProvider) {
		final JMenu subMenu = new JMenu(label);
		for (final ContextMenuEntry entry : entries) {
			entry.addTo(subMenu, actionProvider);
		}
		// For example, if every nested ActionEntry lacks its action, the count is 0 and no empty
		// labelled submenu appears. A nested Separator adds nothing to an empty submenu either.
		if (subMenu.getMenuComponentCount() > 0) {
			menu.add(subMenu);
		}
	}
}
