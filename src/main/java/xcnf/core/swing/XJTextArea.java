package xcnf.core.swing;

import javax.swing.JTextArea;

/**
 * The text area of the application.
 */
public class XJTextArea extends JTextArea {

	private static final long serialVersionUID = 1L;

	public XJTextArea(int rows, int columns) {
		super(rows, columns);
	}
}
