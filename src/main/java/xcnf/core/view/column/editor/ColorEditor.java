package xcnf.core.view.column.editor;

import java.awt.Color;
import java.util.List;

import javax.swing.JColorChooser;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import xcnf.core.view.column.field.EditField;

/**
 * Editor of a colour code: a colour chooser opens on editing; the colour is stored as {@code #rrggbb}.
 */
public class ColorEditor extends AbstractBasicTextEditorFactory<EditField> {

	private static final long serialVersionUID = 1L;

	/**
	 * Decodes a colour code: {@code #rrggbb}, {@code 0xrrggbb}, {@code r,g,b} (also in brackets or
	 * separated by blanks or semicolons) or a single RGB number.
	 *
	 * @return the colour, or null for null, blank or undecodable codes
	 */
	public static Color decodeColor(final String code) {
		if (code == null || code.isBlank()) {
			return null;
		}
		final String trimmed = code.trim();
		try {
			// Prefixed codes go to Color.decode, which reads them as hex. Everything else is split
			// into numbers.
			if (trimmed.startsWith("#") || trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
				return Color.decode(trimmed);
			}
			// Brackets and separators are dropped. For example, "(255; 0, 128)" gives three parts
			// and the colour 255, 0, 128.
			final List<String> parts = Splitter.on(CharMatcher.anyOf(",; ()[]{}")).omitEmptyStrings().splitToList(trimmed);
			if (parts.size() == 3) {
				return new Color(Integer.parseInt(parts.get(0)), Integer.parseInt(parts.get(1)), Integer.parseInt(parts.get(2)));
			}
			if (parts.size() == 1) {
				// A single number is a packed RGB value, so "255" is pure blue. Alpha is ignored.
				return new Color(Integer.parseInt(parts.get(0)));
			}
		} catch (final IllegalArgumentException undecodable) {
			// NumberFormatException or a component outside 0..255
			return null;
		}
		// Two parts, or four or more, decode to null.
		return null;
	}

	/**
	 * @return the code {@code #rrggbb} of the colour
	 */
	private static String encodeColor(final Color color) {
		// Two lower-case hex digits per component, so 255, 0, 128 gives "#ff0080". Alpha is
		// dropped.
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	@Override
	public boolean editOnClick(final boolean selectMode) {
		// In select mode a click does not open the chooser, and the search text is typed.
		return !selectMode;
	}

	@Override
	public void startCellEditing() {
		if (isSelectMode) {
			super.startCellEditing();
			return;
		}
		// The chooser starts with the current colour, or with none if the text does not decode.
		final Color chosen = JColorChooser.showDialog(textField, "Farbe", decodeColor(textField.getText()));
		if (chosen != null) {
			textField.setText(encodeColor(chosen));
		}
		// Editing also stops when the chooser is cancelled, and the text stays unchanged.
		stopCellEditing();
	}

	@Override
	protected String checkValue() {
		final String text = textField.getText();
		// Blank text and search text are not checked as colour codes.
		if (!isSelectMode && text != null && !text.isBlank() && decodeColor(text) == null) {
			return "Ungültiger Farbcode: " + text;
		}
		return super.checkValue();
	}
}
