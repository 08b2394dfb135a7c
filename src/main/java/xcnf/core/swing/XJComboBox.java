/*
 * A JComboBox subclass that adds no behaviour; both constructors pass straight to the matching
 * JComboBox constructor.
 */
package xcnf.core.swing;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * The combo box of the application.
 */
public class XJComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;

	public XJComboBox() {
		super();
	}

	public XJComboBox(ComboBoxModel<E> model) {
		super(model);
	}
}
