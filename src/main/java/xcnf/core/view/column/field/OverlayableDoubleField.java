package xcnf.core.view.column.field;

import javax.swing.SwingConstants;

/**
 * Single-line field for floating point numbers, right aligned, with overlay support.
 */
public final class OverlayableDoubleField extends OverlayableTextFieldField {

	public OverlayableDoubleField() {
		super();
		// This is set after super(), once the wrapped text component exists.
		getTextComponent().setHorizontalAlignment(SwingConstants.RIGHT);
	}
}
