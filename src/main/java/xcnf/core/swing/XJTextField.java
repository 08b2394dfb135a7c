package xcnf.core.swing;

import javax.swing.JTextField;

/**
 * The text field of the application.
 */
public class XJTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public XJTextField() {
		super();
	}
}
