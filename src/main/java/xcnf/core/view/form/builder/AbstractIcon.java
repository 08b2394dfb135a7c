/*
 * Draws a fixed 13 by 13 choice-button icon whose background, foreground and border colours can be
 * changed to show the value's state. paintIcon works out whether the button is selected and passes
 * that state, with the current colours, to the subclass's paint. A subclass therefore only draws
 * and keeps no state of its own.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Icon of a choice button whose colors show whether the value is editable, view only, cleared or
 * must not be null.
 */
abstract class AbstractIcon implements Icon {

	/**
	 * Colour sets for each state; the setters below apply them.
	 */
	static final Color CLEARED_BG = new Color(0xE0E0E0);
	static final Color VIEW_ONLY_BD = Color.GRAY;
	static final Color VIEW_ONLY_BG = new Color(0xF0F0F0);
	static final Color VIEW_ONLY_FG = Color.DARK_GRAY;
	static final Color EDITABLE_BD = Color.BLACK;
	static final Color EDITABLE_BG = Color.WHITE;
	static final Color EDITABLE_FG = Color.BLACK;
	static final Color NOT_NULL_BG = new Color(0xFFFFC0);

	/**
	 * Used for both width and height, so the icon is always square.
	 */
	protected static final int SIZE = 13;

	/**
	 * An icon starts in the editable colours until a setter changes them.
	 */
	private Color background = EDITABLE_BG;
	private Color foreground = EDITABLE_FG;
	private Color borderColor = EDITABLE_BD;

	void setBackground(Color background) {
		this.background = background;
	}

	void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	@Override
	public final void paintIcon(Component component, Graphics graphics, int x, int y) {
		// Only an AbstractButton can be selected; on any other component the icon is painted
		// unselected.
		boolean selected = component instanceof AbstractButton button && button.isSelected();
		paint(graphics, x, y, selected, background, foreground, borderColor);
	}

	protected abstract void paint(Graphics graphics, int x, int y, boolean selected, Color background,
			Color foreground, Color borderColor);

	@Override
	public final int getIconWidth() {
		return SIZE;
	}

	@Override
	public final int getIconHeight() {
		return SIZE;
	}
}
