package xcnf.core.swing;

import javax.swing.JToggleButton;

/**
 * The toggle button of the application.
 */
public class XJToggleButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	public XJToggleButton() {
		super();
	}

	public XJToggleButton(String text) {
		super(text);
	}
}
