/*
 * Draws the square icon of a multiple choice, with a check mark when it is selected.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;
import java.awt.Graphics;

/** Square icon of a multiple choice. */
final class CheckBoxIcon extends AbstractIcon {

	@Override
	protected void paint(Graphics graphics, int x, int y, boolean selected, Color background,
			Color foreground, Color borderColor) {
		graphics.setColor(background);
		// SIZE - 1 is used because drawRect with width 12 covers 13 pixels, from x to x + 12,
		// which matches the icon width.
		graphics.fillRect(x, y, SIZE - 1, SIZE - 1);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, SIZE - 1, SIZE - 1);
		if (selected) {
			graphics.setColor(foreground);
			// The mark runs from (3,6) down to (5,9) and then up to (9,3), inside the box.
			graphics.drawLine(x + 3, y + 6, x + 5, y + 9);
			graphics.drawLine(x + 5, y + 9, x + 9, y + 3);
		}
	}
}
