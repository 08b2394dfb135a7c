package xcnf.core.swing;

import javax.swing.JLabel;

/**
 * The label of the application.
 */
public class XJLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public XJLabel(String text) {
		super(text);
	}
}
