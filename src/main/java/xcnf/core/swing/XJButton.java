package xcnf.core.swing;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The button of the application, with chainable setters for its margins.
 */
public class XJButton extends JButton {

	private static final long serialVersionUID = 1L;

	/** The horizontal margin of a small button. */
	private static final int SMALL_MARGIN = 2;

	public XJButton() {
		super();
	}

	public XJButton(String text) {
		super(text);
	}

	public XJButton(Icon icon) {
		super(icon);
	}

	public XJButton(Action action) {
		super(action);
	}

	/** Narrows the margins so the button takes little room. */
	public XJButton small() {
		return small(true);
	}

	/** Narrows the margins if <code>small</code> is set, otherwise leaves them as they are. */
	public XJButton small(boolean small) {
		if (small) {
			// One pixel above and below, SMALL_MARGIN left and right.
			setMargin(new Insets(1, SMALL_MARGIN, 1, SMALL_MARGIN));
		}
		return this;
	}

	/** Sets the left and right margin to <code>width</code> pixels. */
	public XJButton width(int width) {
		// Keeps the current top and bottom margins; e.g. after small(), width(5) gives 1, 5, 1, 5.
		Insets margin = getMargin();
		setMargin(new Insets(margin.top, width, margin.bottom, width));
		return this;
	}
}
