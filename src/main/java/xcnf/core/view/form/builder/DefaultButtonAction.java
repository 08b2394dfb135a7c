package xcnf.core.view.form.builder;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Action of a new button, and stand-in for an action class that can't be found: it only says so.
 */
public final class DefaultButtonAction extends AbstractButtonAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Null for a new button; otherwise the name of the class that was not found.
	 */
	private String unknownClass;

	void setUnknownClass(String unknownClass) {
		this.unknownClass = unknownClass;
	}

	/** A button whose class is unknown is marked in its text. */
	@Override
	public void init(ViewPanel viewPanel, JButton button, String text, Icon icon, DataPanel.Mode tableMode) {
		super.init(viewPanel, button, unknownClass == null ? text : text + " ***err***", icon, tableMode);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Same null test as init, so the text marker and the message agree.
		String message = unknownClass == null ? "Keine Aktion festgelegt." : "Aktion nicht gefunden: " + unknownClass;
		JOptionPane.showMessageDialog(getButton(), message, "Button", JOptionPane.INFORMATION_MESSAGE);
	}
}
