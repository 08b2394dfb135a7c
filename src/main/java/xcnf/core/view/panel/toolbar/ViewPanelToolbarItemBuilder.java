/*
 * Turns a text list of standard function names into a non-floating JToolBar with one button per
 * offered action. build must run before getComponent, which returns null until then; each call to
 * build replaces the previous toolbar.
 */
package xcnf.core.view.panel.toolbar;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JToolBar;

import xcnf.core.swing.XJButton;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;

/**
 * Baut eine kleine Werkzeugleiste mit Standardfunktionen eines ViewPanels aus einer Angabe der Form
 * {@code {INSERT,DELETE,SAVE}}. Funktionen, die die View nicht anbietet, werden ausgelassen.
 */
public final class ViewPanelToolbarItemBuilder {

	private final ViewPanel viewPanel;
	private JToolBar toolBar;

	private ViewPanelToolbarItemBuilder(final ViewPanel viewPanel) {
		this.viewPanel = viewPanel;
	}

	public static ViewPanelToolbarItemBuilder on(final ViewPanel viewPanel) {
		return new ViewPanelToolbarItemBuilder(viewPanel);
	}

	public ViewPanelToolbarItemBuilder build(final String spec) {
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// Braces become blanks, and the split treats commas, semicolons and whitespace alike. So
		// "{INSERT,delete}" gives an empty first name, which is skipped, then INSERT and DELETE. A
		// name matching no ActionType makes valueOf throw IllegalArgumentException.
		final String inner = spec.replace("{", " ").replace("}", " ");
		for (final String name : inner.split("[,;\\s]+")) {
			if (name.isEmpty()) {
				continue;
			}
			final Action action = viewPanel.getAction(StdFunc.ActionType.valueOf(name.toUpperCase(java.util.Locale.ROOT)));
			if (action != null) {
				toolBar.add(new XJButton(action));
			}
		}
		return this;
	}

	public Component getComponent() {
		return toolBar;
	}
}
