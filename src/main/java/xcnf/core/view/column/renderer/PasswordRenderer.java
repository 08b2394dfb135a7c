/*
 * Masks a value as one '*' per character; null shows as an empty cell.
 */
package xcnf.core.view.column.renderer;

import xcnf.core.context.ViewContext;

/**
 * Renders a password masked: one mask character per character of the value.
 */
public final class PasswordRenderer extends XcnfDefaultRenderer {

	private static final char MASK = '*';

	public PasswordRenderer(final ViewContext viewContext) {
		super(viewContext);
	}

	private PasswordRenderer(final PasswordRenderer orig) {
		super(orig);
	}

	@Override
	public PasswordRenderer makeClone() {
		return new PasswordRenderer(this);
	}

	@Override
	protected String valueToText(final Object value) {
		// Length counts UTF-16 chars, so "abc" gives "***" and a character outside the basic plane
		// gives two stars.
		return value == null ? "" : String.valueOf(MASK).repeat(value.toString().length());
	}
}
