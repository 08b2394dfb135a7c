package xcnf.core.view.column.field;

import javax.swing.JLabel;

/**
 * Mask field that only takes the place of a field: an empty label.
 */
public final class EmptyMaskField extends AbstractEmptyMaskField<JLabel> {

	/**
	 * The label has no text, so only its place in the layout remains.
	 */
	public EmptyMaskField() {
		super(new JLabel());
	}
}
