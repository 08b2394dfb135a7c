package xcnf.core.view.panel.buttonbar;

import java.awt.Component;
import java.util.Optional;

import xcnf.core.view.panel.menu.ActionProvider;

/**
 * Eintrag der Buttonleiste eines ViewPanels.
 */
public interface ButtonBarEntry {

	/**
	 * @return die Komponente des Eintrags, leer wenn die View die Funktion nicht anbietet
	 */
	Optional<Component> createButtonBarEntryComponent(ActionProvider actionProvider, ButtonRegistry buttonRegistry);
}
