/*
 * Paints a round choice icon in a SIZE square: a background disc, an outline in the border colour
 * and, when selected, a dot inset by three pixels.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;
import java.awt.Graphics;

/** Round icon of a single choice. */
final class RadioButtonIcon extends AbstractIcon {

	@Override
	protected void paint(Graphics graphics, int x, int y, boolean selected, Color background,
			Color foreground, Color borderColor) {
		graphics.setColor(background);
		graphics.fillOval(x, y, SIZE - 1, SIZE - 1);
		graphics.setColor(borderColor);
		graphics.drawOval(x, y, SIZE - 1, SIZE - 1);
		if (selected) {
			graphics.setColor(foreground);
			// The dot spans SIZE-6 pixels from offset 3, which centres it in the SIZE-pixel
			// outline.
			graphics.fillOval(x + 3, y + 3, SIZE - 6, SIZE - 6);
		}
	}
}
