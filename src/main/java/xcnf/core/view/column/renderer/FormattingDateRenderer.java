/*
 * Formats Date values with a pattern given through setParams; other values are shown as plain
 * text.
 */
package xcnf.core.view.column.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders dates with a {@link SimpleDateFormat} pattern (e.g. {@code dd.MM.yyyy}).
 */
public final class FormattingDateRenderer extends XcnfDefaultRenderer {

	/**
	 * Set only by setParams, so a renderer built with the no-argument constructor needs that call
	 * before it formats a Date or is cloned.
	 */
	private DateFormat dateFormat;

	public FormattingDateRenderer() {
		super();
	}

	public FormattingDateRenderer(final String pattern) {
		super();
		setParams(pattern);
	}

	private FormattingDateRenderer(final FormattingDateRenderer orig) {
		super(orig);
		// SimpleDateFormat is mutable and not thread-safe, so each clone gets its own copy instead
		// of sharing one.
		this.dateFormat = (DateFormat) orig.dateFormat.clone();
	}

	@Override
	public FormattingDateRenderer makeClone() {
		return new FormattingDateRenderer(this);
	}

	@Override
	public void setParams(final String pattern) {
		// The pattern is trimmed first; a null pattern throws NullPointerException and an invalid
		// one throws IllegalArgumentException.
		dateFormat = new SimpleDateFormat(pattern.trim());
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	protected String valueToText(final Object value) {
		return value instanceof Date date ? dateFormat.format(date) : super.valueToText(value);
	}
}
