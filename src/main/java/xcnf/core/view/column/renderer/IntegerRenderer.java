/*
 * Shows numbers as whole numbers without rounding; other values are shown as plain text.
 */
package xcnf.core.view.column.renderer;

/**
 * Renders whole numbers right aligned; other numbers are cut to their whole part.
 */
public final class IntegerRenderer extends XcnfDefaultRenderer {

	public IntegerRenderer() {
		super();
	}

	private IntegerRenderer(final IntegerRenderer orig) {
		super(orig);
	}

	@Override
	public IntegerRenderer makeClone() {
		return new IntegerRenderer(this);
	}

	@Override
	protected String valueToText(final Object value) {
		return switch (value) {
			case null -> "";
			case Integer i -> i.toString();
			case Long l -> l.toString();
			// Other Number types go through longValue, which truncates toward zero: 2.9 shows 2
			// and -2.9 shows -2.
			case Number n -> Long.toString(n.longValue());
			default -> value.toString();
		};
	}

	@Override
	public boolean isNumber() {
		// The base constructor calls this, so returning true makes the label right-aligned from
		// the start.
		return true;
	}
}
