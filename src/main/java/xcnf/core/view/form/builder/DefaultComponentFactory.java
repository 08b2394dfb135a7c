package xcnf.core.view.form.builder;

import java.awt.Component;

import javax.swing.JPanel;

import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Factory a new custom element starts with: an empty panel.
 */
public final class DefaultComponentFactory implements ComponentFactory {

	@Override
	public Component createComponent(ViewPanel viewPanel, DataPanel.Mode mode) {
		// A new panel per call, since a Swing component can have only one parent.
		return new JPanel();
	}
}
