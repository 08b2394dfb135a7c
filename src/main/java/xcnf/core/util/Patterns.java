package xcnf.core.util;

import java.util.regex.Pattern;

/**
 * Regular expressions for splitting parameter lists.
 */
public final class Patterns {

	/** A separator outside double quotes: followed by an even number of quotes up to the end. */
	private static final String OUTSIDE_QUOTES = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

	/**
	 * A lookahead that counts quotes means that no blank before an unpaired quote splits the text,
	 * while blanks after it still do.
	 */
	private static final Pattern BLANKS_OUTSIDE_QUOTES = Pattern.compile("\\s+" + OUTSIDE_QUOTES);

	/**
	 * Blanks around a comma stay in the parts: "a, b" gives "a" and " b".
	 */
	private static final Pattern COMMAS_OUTSIDE_QUOTES = Pattern.compile("," + OUTSIDE_QUOTES);

	private Patterns() {
	}

	/** Splits <code>a "b c" d</code> into <code>a</code>, <code>"b c"</code> and <code>d</code>. */
	public static Pattern regexToSplitBlankSeparatedStringButIgnoringBlanksInQuotes() {
		return BLANKS_OUTSIDE_QUOTES;
	}

	/** Splits <code>a,"b,c",d</code> into <code>a</code>, <code>"b,c"</code> and <code>d</code>. */
	public static Pattern regexToSplitCommaSeparatedStringButIgnoringCommasInQuotes() {
		return COMMAS_OUTSIDE_QUOTES;
	}
}
