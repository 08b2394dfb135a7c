package xcnf.core.view.panel;

import java.util.Optional;

import javax.swing.JComponent;

import xcnf.core.view.form.pane.MaskField;

/**
 * Reiterbereich (Masken und Detail-Views) eines {@link ViewPanel}s.
 */
public interface TabbedPane {

	/**
	 * @return die Reiter-Komponente, leer wenn es nur eine Maske ohne Reiter gibt
	 */
	Optional<? extends JComponent> getTabbedPane();

	void setEnabledAt(int index, boolean enabled);

	/**
	 * @return das Detail-Panel des Links mit dem Namen oder null
	 */
	ViewPanel getDetailPanel(String linkName);

	void setFocusAt(int tabIndex, int columnIndex);

	MaskField getFieldAt(int tabIndex, int columnIndex);

	void requestFocus();

	void close();
}
