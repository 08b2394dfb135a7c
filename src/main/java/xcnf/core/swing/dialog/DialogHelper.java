package xcnf.core.swing.dialog;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The common spacing of the dialogs.
 */
public final class DialogHelper {

	private DialogHelper() {
	}

	/** The border around the content of a dialog. */
	public static Border defaultContentBorder() {
		return BorderFactory.createEmptyBorder(10, 10, 10, 10);
	}

	/** The border around a form of labels and fields. */
	public static Border defaultFormBorder() {
		return BorderFactory.createEmptyBorder(12, 12, 6, 12);
	}

	/** The margin of the message area of a progress dialog. */
	public static Insets defaultProgressInsets() {
		// A new Insets on each call, as Insets is mutable and a caller may change it.
		return new Insets(4, 6, 4, 6);
	}

	/** The preferred size of a progress bar. */
	public static Dimension defaultProgressDimension() {
		// A new Dimension on each call, as Dimension is mutable too.
		return new Dimension(300, 20);
	}
}
