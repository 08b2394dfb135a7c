package xcnf.core.view.form.builder;

import javax.swing.JPanel;

/**
 * Panel of a table of a stored mask layout.
 */
final class XtJPanel extends JPanel {

	/**
	 * The class adds no fields, so the serial version stays 1.
	 */
	private static final long serialVersionUID = 1L;
}
