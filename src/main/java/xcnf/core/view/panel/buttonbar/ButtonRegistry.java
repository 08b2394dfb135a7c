package xcnf.core.view.panel.buttonbar;

import javax.swing.JButton;

import xcnf.core.view.panel.StdFunc;

/**
 * Nimmt die erzeugten Buttons der Standardfunktionen auf.
 */
public interface ButtonRegistry {

	/**
	 * Called for each created standard button with the action it triggers.
	 */
	void register(StdFunc.ActionType actionType, JButton button);
}
