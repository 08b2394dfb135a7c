/*
 * Wraps one standard function so that the same entry can serve as a context menu item and as a
 * button bar button. Both paths ask the ActionProvider for the function's action, and they add
 * nothing when the view does not offer it, so one entry list can be shared by views with different
 * functions.
 */
package xcnf.core.view.panel.menu;

import java.awt.Component;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import xcnf.core.swing.XJButton;
import xcnf.core.view.panel.StdFunc.ActionType;
import xcnf.core.view.panel.buttonbar.ButtonBarEntry;
import xcnf.core.view.panel.buttonbar.ButtonRegistry;

/**
 * Eintrag für eine Standardfunktion, im Kontextmenü als Menüpunkt, in der Buttonleiste als Button.
 */
public record ActionEntry(ActionType actionType) implements ContextMenuEntry, ButtonBarEntry {

	public static ActionEntry of(final ActionType actionType) {
		return new ActionEntry(actionType);
	}

	@Override
	public void addTo(final JComponent menu, final ActionProvider actionProvider) {
		actionProvider.getAction(actionType).ifPresent(action -> menu.add(new JMenuItem(action)));
	}

	@Override
	public Optional<Component> createButtonBarEntryComponent(final ActionProvider actionProvider, final ButtonRegistry buttonRegistry) {
		return actionProvider.getAction(actionType).map(action -> {
			final JButton button = new XJButton(action);
			// The button is registered under its action type before it is returned. When the
			// action is absent, no button is created or registered.
			buttonRegistry.register(actionType, button);
			return button;
		});
	}
}
