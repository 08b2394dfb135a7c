package xcnf.core.view.column.renderer;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders text; with a regular expression only the part it finds is shown (its first group, if it has one).
 */
public final class StringRenderer extends XcnfDefaultRenderer {

	private Pattern pattern;

	public StringRenderer() {
		super();
	}

	/**
	 * @param regex regular expression selecting the part shown
	 */
	public StringRenderer(final String regex) {
		super();
		setParams(regex);
	}

	private StringRenderer(final StringRenderer orig) {
		super(orig);
		// Pattern is immutable, so clones share it.
		this.pattern = orig.pattern;
	}

	@Override
	public StringRenderer makeClone() {
		return new StringRenderer(this);
	}

	@Override
	public void setParams(final String params) {
		// Null or empty means the text is shown unchanged. An invalid expression throws
		// PatternSyntaxException.
		pattern = params == null || params.isEmpty() ? null : Pattern.compile(params);
	}

	@Override
	protected String valueToText(final Object value) {
		final String text = Objects.toString(value, "");
		if (pattern == null) {
			return text;
		}
		final Matcher matcher = pattern.matcher(text);
		// Without a match the full text is shown.
		if (!matcher.find()) {
			return text;
		}
		// If group 1 did not take part in the match, the whole match is shown: (a)?b on "b" shows
		// "b".
		return matcher.groupCount() > 0 && matcher.group(1) != null ? matcher.group(1) : matcher.group();
	}
}
