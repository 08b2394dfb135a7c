/*
 * Shows numbers as whole numbers, rounding half up; other values are shown as plain text.
 */
package xcnf.core.view.column.renderer;

/**
 * Renders a floating point number rounded to a whole number.
 */
public final class DoubleToLongRenderer extends XcnfDefaultRenderer {

	public DoubleToLongRenderer() {
		super();
	}

	private DoubleToLongRenderer(final DoubleToLongRenderer orig) {
		super(orig);
	}

	@Override
	public DoubleToLongRenderer makeClone() {
		return new DoubleToLongRenderer(this);
	}

	@Override
	protected String valueToText(final Object value) {
		// Math.round rounds half up, so 2.5 shows as 3 and -2.5 as -2; NaN shows as 0.
		return value instanceof Number number ? Long.toString(Math.round(number.doubleValue())) : super.valueToText(value);
	}

	@Override
	public boolean isNumber() {
		return true;
	}
}
