package xcnf.core.view.panel.menu;

import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Baut das Kontextmenü eines ViewPanels aus den konfigurierten Einträgen.
 */
public final class ConfigurableContextMenuBuilder {

	private final List<ContextMenuEntry> entries;

	private ConfigurableContextMenuBuilder(final List<ContextMenuEntry> entries) {
		this.entries = entries;
	}

	public static ConfigurableContextMenuBuilder newBuilder(final ContextMenuEntry[] entries) {
		// List.of throws on a null array or a null entry.
		return new ConfigurableContextMenuBuilder(List.of(entries));
	}

	/**
	 * Fügt die Einträge dem Menü hinzu; eine Trennlinie am Ende wird entfernt.
	 */
	public JPopupMenu buildContextMenu(final JPopupMenu menu, final ActionProvider actionProvider) {
		for (final ContextMenuEntry entry : entries) {
			entry.addTo(menu, actionProvider);
		}
		// A trailing separator can remain when the entries after it add nothing, so it is removed
		// here; an empty menu gives -1 and stays as it is.
		final int last = menu.getComponentCount() - 1;
		if (last >= 0 && menu.getComponent(last) instanceof JPopupMenu.Separator) {
			menu.remove(last);
		}
		return menu;
	}
}
