package xcnf.core.view.form.builder;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 * Helpers of the mask designer's dialogs.
 */
final class FormUtilities {

	private FormUtilities() {
	}

	/** Three quarters of the usable screen. */
	static Dimension createDialogDefaultDimension() {
		Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Multiplying first keeps precision, e.g. a 1920x1040 usable area gives 1440x780.
		return new Dimension(bounds.width * 3 / 4, bounds.height * 3 / 4);
	}
}
