/*
 * Holds the fixed German texts of common buttons, menus and titles, and the glyph icons of the
 * standard functions. Each Glyph constant pairs one character with the logical Dialog font, and
 * the ICON_ constants and getSaveIcon hand these glyphs out as IconCode values. buildIcon turns
 * any IconCode into a square, transparent image by drawing its character centred in the given
 * colour; Icons calls it for the arrow and details glyphs. Nothing is cached, so each call draws a
 * new image.
 */
package xcnf.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import jiconfont.IconCode;

/**
 * The labels of the common buttons, menus and titles, and the icons of the standard functions.
 * Icons are glyphs of the logical font "Dialog", drawn by {@link #buildIcon(IconCode, int, Color)}.
 */
public final class Labels {

	/** Glyphs of the standard functions. */
	public enum Glyph implements IconCode {
		/**
		 * Each constant holds one character of the Dialog font, and its name says which function
		 * it marks.
		 */
		CONFIG_TABLE('\u25A6'),
		CONFIG_FILTER('\u2207'),
		CONFIG_MASK('\u25A4'),
		ORDER_BY('\u21C5'),
		SEARCH('\u2315'),
		EXPORT('\u21E7'),
		IMPORT('\u21E9'),
		COPY('\u29C9'),
		PASTE('\u2398'),
		INSERT('+'),
		INSERT_COPY('\u2295'),
		DELETE('\u2715'),
		SAVE('\u2714'),
		SAVE_LAYOUT('\u25A3'),
		REFRESH('\u27F3'),
		XLSX_EXPORT('\u229E'),
		HELP('?'),
		ARROW_LEFT('\u25C0'),
		ARROW_RIGHT('\u25B6'),
		ARROW_UP('\u25B2'),
		ARROW_DOWN('\u25BC'),
		DETAILS('\u2630');

		/**
		 * The character that buildIcon draws.
		 */
		private final char unicode;

		private Glyph(char unicode) {
			this.unicode = unicode;
		}

		@Override
		public char getUnicode() {
			return unicode;
		}

		/**
		 * Every glyph uses the logical Dialog font, which Java maps to the platform's fonts, so
		 * how a character looks can differ between systems.
		 */
		@Override
		public String getFontFamily() {
			return Font.DIALOG;
		}
	}

	/**
	 * These are the same enum constants typed as IconCode; SAVE has no such constant and is handed
	 * out by getSaveIcon.
	 */
	public static final IconCode ICON_CONFIG_TABLE = Glyph.CONFIG_TABLE;
	public static final IconCode ICON_CONFIG_FILTER = Glyph.CONFIG_FILTER;
	public static final IconCode ICON_CONFIG_MASK = Glyph.CONFIG_MASK;
	public static final IconCode ICON_ORDER_BY = Glyph.ORDER_BY;
	public static final IconCode ICON_SEARCH = Glyph.SEARCH;
	public static final IconCode ICON_EXPORT = Glyph.EXPORT;
	public static final IconCode ICON_IMPORT = Glyph.IMPORT;
	public static final IconCode ICON_COPY = Glyph.COPY;
	public static final IconCode ICON_PASTE = Glyph.PASTE;
	public static final IconCode ICON_INSERT = Glyph.INSERT;
	public static final IconCode ICON_INSERT_COPY = Glyph.INSERT_COPY;
	public static final IconCode ICON_DELETE = Glyph.DELETE;
	public static final IconCode ICON_SAVE_LAYOUT = Glyph.SAVE_LAYOUT;
	public static final IconCode ICON_REFRESH = Glyph.REFRESH;
	public static final IconCode ICON_XLSX_EXPORT = Glyph.XLSX_EXPORT;
	public static final IconCode ICON_HELP = Glyph.HELP;

	private Labels() {
	}

	public static IconCode getSaveIcon() {
		return Glyph.SAVE;
	}

	/**
	 * Draws the glyph of <code>iconCode</code> in its font family, <code>size</code> pixels high.
	 */
	public static ImageIcon buildIcon(IconCode iconCode, int size, Color color) {
		// An ARGB image starts fully transparent, so only the glyph's pixels show on the icon.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// Without antialiasing the small glyph would have jagged edges.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(iconCode.getFontFamily(), Font.PLAIN, size));
			g.setColor(color);
			// The metrics must be taken after setFont so that they measure the glyph's font and
			// not the default one.
			FontMetrics metrics = g.getFontMetrics();
			String text = String.valueOf(iconCode.getUnicode());
			// Centres the glyph horizontally: with size 12 and a string width of 8, x is (12 - 8)
			// / 2 = 2.
			int x = (size - metrics.stringWidth(text)) / 2;
			// drawString places text by its baseline, so the code centres the line box and then
			// adds the ascent. With height 15, ascent 12 and size 12 this gives (12 - 15) / 2 =
			// -1, since integer division rounds toward zero, and then -1 + 12 = 11.
			int y = (size - metrics.getHeight()) / 2 + metrics.getAscent();
			g.drawString(text, x, y);
		} finally {
			// Sits in finally so the graphics context is released even when drawing throws.
			g.dispose();
		}
		return new ImageIcon(image);
	}

	/**
	 * The labels are German literals, not keys of the Messages bundle, so translating them means
	 * editing these methods.
	 */
	public static String okLabel() { return "OK"; }
	public static String cancelLabel() { return "Abbrechen"; }
	public static String yesLabel() { return "Ja"; }
	public static String noLabel() { return "Nein"; }
	public static String closeLabel() { return "Schließen"; }
	public static String openLabel() { return "Öffnen"; }
	public static String saveLabel() { return "Speichern"; }
	public static String deleteLabel() { return "Löschen"; }
	public static String insertLabel() { return "Neu"; }
	public static String insertCopyLabel() { return "Kopie einfügen"; }
	public static String copyLabel() { return "Kopieren"; }
	public static String pasteLabel() { return "Einfügen"; }
	public static String exportLabel() { return "Export"; }
	public static String importLabel() { return "Import"; }
	public static String refreshLabel() { return "Aktualisieren"; }
	public static String refreshTooltip() { return "Daten neu laden"; }
	public static String searchLabel() { return "Suchen"; }
	public static String executeLabel() { return "Ausführen"; }
	public static String setLabel() { return "Setzen"; }
	public static String resetLabel() { return "Zurücksetzen"; }
	public static String allOffLabel() { return "Alle aus"; }
	public static String upLabel() { return "Nach oben"; }
	public static String downLabel() { return "Nach unten"; }
	public static String sortLabel() { return "Sortieren"; }
	public static String specialSortLabel() { return "Sortieren..."; }
	public static String orderByLabel() { return "Sortierung"; }
	public static String orderByTitle() { return "Sortierung einstellen"; }
	public static String previewLabel() { return "Vorschau"; }
	public static String optionsLabel() { return "Optionen"; }
	public static String columnsLabel() { return "Spalten"; }
	public static String columnCommandsLabel() { return "Spaltenbefehle"; }
	public static String optimalColumnWidthLabel() { return "Optimale Spaltenbreite"; }
	public static String advancedOptimalColumnWidthLabel() { return "Optimale Spaltenbreite (mit Überschrift)"; }
	public static String historyLabel() { return "Historie"; }
	public static String modifiedLabel() { return "geändert"; }
	public static String multipleEditLabel() { return "Mehrfach bearbeiten"; }
	public static String validateLabel() { return "Prüfen"; }
	public static String validateFullLabel() { return "Vollständig prüfen"; }
	public static String selectDialogLabel() { return "Auswahl"; }
	public static String saveLayoutLabel() { return "Layout speichern"; }
	public static String loadDefaultLayoutLabel() { return "Standard-Layout laden"; }
	public static String deleteUserLayoutLabel() { return "Benutzer-Layout löschen"; }
	public static String deleteUserLayoutTooltip() { return "Löscht das Layout des Benutzers für diese Sicht"; }
	/**
	 * The leading space separates this text from whatever it is appended to.
	 */
	public static String deleteViewLabel() { return " löschen?"; }
	public static String configTableLabel() { return "Tabelle einstellen"; }
	/**
	 * Returns the same text as configTableLabel; changing one does not change the other.
	 */
	public static String configTableTitle() { return "Tabelle einstellen"; }
	public static String configFilterLabel() { return "Filter einstellen"; }
	public static String configFilterTitle() { return "Filter einstellen"; }
	public static String configMaskLabel() { return "Maske einstellen"; }
	public static String configSelectLabel() { return "Auswahl einstellen"; }
}
