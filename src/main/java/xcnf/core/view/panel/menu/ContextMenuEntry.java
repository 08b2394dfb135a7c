package xcnf.core.view.panel.menu;

import javax.swing.JComponent;

/**
 * Eintrag des Kontextmenüs eines ViewPanels.
 */
public interface ContextMenuEntry {

	/**
	 * Fügt den Eintrag dem Menü (JPopupMenu oder JMenu) hinzu, sofern seine Aktionen vorhanden sind.
	 */
	void addTo(JComponent menu, ActionProvider actionProvider);
}
