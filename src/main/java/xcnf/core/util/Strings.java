package xcnf.core.util;

import java.util.regex.Pattern;

/**
 * String helpers beyond those of Guava's {@link com.google.common.base.Strings}.
 */
public final class Strings {

	private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<br\\s*/?>");
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	private Strings() {
	}

	public static boolean startsWithIgnoreCase(String value, String prefix) {
		// A null value gives false, a null prefix throws NullPointerException, and a prefix longer
		// than the value gives false.
		return value != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWithIgnoreCase(String value, String suffix) {
		// A suffix longer than the value gives a negative offset, and for that regionMatches
		// returns false.
		return value != null && value.regionMatches(true, value.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/** True for a non-empty text of blanks only. */
	public static boolean isWhitespaceOnly(String value) {
		// isBlank is true for "", so "" is excluded: "" gives false, "  " gives true.
		return value != null && !value.isEmpty() && value.isBlank();
	}

	/** Removes one pair of double quotes that encloses the whole text: <code>"a b"</code> gives <code>a b</code>. */
	public static String unquote(String value) {
		// The length check keeps a lone quote from counting as both the opening and the closing
		// quote.
		if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/** Trims the text and removes the double quotes that enclose it. */
	public static String trimDoubleQuotesFrom(String value) {
		return value == null ? null : unquote(value.trim());
	}

	/**
	 * The plain text of an HTML label: line breaks become blanks, other tags are removed, e.g.
	 * <code>&lt;html&gt;Mess&lt;br&gt;stelle&lt;/html&gt;</code> gives <code>Mess stelle</code>.
	 */
	public static String trimHtmlTagsFrom(String value) {
		if (value == null) {
			return null;
		}
		// Line breaks are replaced first, else the general tag pattern would drop them without a
		// blank; "<BR/>" and "<br />" match as well.
		String text = LINE_BREAK_TAG.matcher(value).replaceAll(" ");
		return HTML_TAG.matcher(text).replaceAll("").trim();
	}
}
