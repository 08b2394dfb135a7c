package xcnf.core.view.form.builder;

import java.awt.Component;

import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Makes the component of a custom element of a stored mask layout.
 */
public interface ComponentFactory {

	/**
	 * Gets the panel and mode of the form being built.
	 */
	Component createComponent(ViewPanel viewPanel, DataPanel.Mode mode);
}
