package xcnf.core.view.column.style;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Colours by name.
 */
public final class Colors {

	private Colors() {
	}

	/**
	 * @param name a colour name of {@link Color} (e.g. {@code red}, {@code ORANGE}, {@code lightGray}) or a hex code
	 *        (e.g. {@code #ffc800})
	 * @return the colour
	 * @throws IllegalArgumentException if the name is no known colour
	 */
	public static Color colorOf(final String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("no colour given");
		}
		final String trimmed = name.trim();
		// Codes go to Color.decode before any name lookup. A bad code throws
		// NumberFormatException, which is an IllegalArgumentException.
		if (trimmed.startsWith("#") || trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
			return Color.decode(trimmed);
		}
		// Locale.ROOT keeps case folding independent of the default locale.
		final String upper = trimmed.toUpperCase(Locale.ROOT);
		for (final Field field : Color.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Color.class
					&& field.getName().replace("_", "").equals(upper.replace("_", ""))) {
				try {
					return (Color) field.get(null);
				} catch (final IllegalAccessException exc) {
					throw new IllegalStateException(exc);
				}
			}
		}
		throw new IllegalArgumentException("unknown colour: " + name);
	}
}
