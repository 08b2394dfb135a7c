package xcnf.core.view.panel.menu;

import java.util.List;
import java.util.Optional;

import javax.swing.Action;

import xcnf.core.view.panel.StdFunc;

/**
 * Liefert die Aktionen eines ViewPanels für Kontextmenü und Buttonleiste.
 */
public interface ActionProvider {

	/**
	 * @return die Aktion der Standardfunktion, leer wenn die View sie nicht anbietet
	 */
	Optional<Action> getAction(StdFunc.ActionType actionType);

	/**
	 * @return die Aktionen der Links, die im Kontextmenü erscheinen
	 */
	List<Action> getLinkActions();
}
