package xcnf.core.view.panel;

import java.util.Optional;

import javax.swing.JComponent;


/**
 * Reiterbereich (Masken und Detail-Views) eines {@link ViewPanel}s.
 */
public interface TabbedPane {

	/**
	 * @return die Reiter-Komponente, leer wenn es nur eine Maske ohne Reiter gibt
	 */
	Optional<? extends JComponent> getTabbedPane();

	/**
	 * index is the tab's position in the tab component from getTabbedPane().
	 */
	void setEnabledAt(int index, boolean enabled);

	/**
	 * @return das Detail-Panel des Links mit dem Namen oder null
	 */
	ViewPanel getDetailPanel(String linkName);

	/**
	 * Setzt den Fokus auf das Feld der Spalte im Reiter; ohne Masken geschieht nichts.
	 */
	default void setFocusAt(int tabIndex, int columnIndex) {
	}

	void requestFocus();

	void close();
}
