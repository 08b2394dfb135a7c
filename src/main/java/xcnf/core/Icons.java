/*
 * Builds the small arrow and details icons. Each call has Labels.buildIcon draw a new dark grey
 * image from a Glyph, and nothing is cached.
 */
package xcnf.core;

import java.awt.Color;

import javax.swing.ImageIcon;

/**
 * The default small icons of the application.
 */
public final class Icons {

	/**
	 * Edge length in pixels of every icon here, also used as the font size of the glyph.
	 */
	private static final int SIZE = 12;

	private Icons() {
	}

	public static ImageIcon defaultScrollLeftArrowIcon() {
		return Labels.buildIcon(Labels.Glyph.ARROW_LEFT, SIZE, Color.DARK_GRAY);
	}

	public static ImageIcon defaultScrollRightArrowIcon() {
		return Labels.buildIcon(Labels.Glyph.ARROW_RIGHT, SIZE, Color.DARK_GRAY);
	}

	public static ImageIcon defaultScrollUpArrowIcon() {
		return Labels.buildIcon(Labels.Glyph.ARROW_UP, SIZE, Color.DARK_GRAY);
	}

	public static ImageIcon defaultScrollDownArrowIcon() {
		return Labels.buildIcon(Labels.Glyph.ARROW_DOWN, SIZE, Color.DARK_GRAY);
	}

	public static ImageIcon detailsViewIcon() {
		return Labels.buildIcon(Labels.Glyph.DETAILS, SIZE, Color.DARK_GRAY);
	}
}
