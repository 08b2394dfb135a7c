/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

/**
 * Shared steps of the transformers.
 */
final class Values {

	private Values() {
	}

	/**
	 * The trimmed text of a value; null for null and blank text.
	 */
	static String text(Object input) {
		if (input == null) {
			return null;
		}
		String text = input.toString().trim();
		return text.isEmpty() ? null : text;
	}

	/**
	 * A number from a Number or from its text (a decimal comma is read as a point).
	 */
	static Number number(Object input) {
		if (input instanceof Number number) {
			return number;
		}
		if (input instanceof Boolean bool) {
			return bool ? 1 : 0;
		}
		String text = text(input);
		if (text == null) {
			return null;
		}
		try {
			return new java.math.BigDecimal(text.indexOf('.') == -1 ? text.replace(',', '.') : text);
		} catch (NumberFormatException exc) {
			throw new IllegalArgumentException("Keine Zahl: '" + text + "'", exc);
		}
	}
}
