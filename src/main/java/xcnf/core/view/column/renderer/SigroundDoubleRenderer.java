/*
 * Rounds numbers to a number of significant digits set through params, then formats them in the
 * settings locale without grouping.
 */
package xcnf.core.view.column.renderer;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import xcnf.core.app.XCNFSettings;

/**
 * Renders numbers rounded to a number of significant digits (parameter, default 3).
 */
public final class SigroundDoubleRenderer extends XcnfDefaultRenderer {

	private static final int DEFAULT_DIGITS = 3;

	private int digits = DEFAULT_DIGITS;

	public SigroundDoubleRenderer() {
		super();
	}

	public SigroundDoubleRenderer(final String params) {
		super();
		setParams(params);
	}

	private SigroundDoubleRenderer(final SigroundDoubleRenderer orig) {
		super(orig);
		this.digits = orig.digits;
	}

	@Override
	public SigroundDoubleRenderer makeClone() {
		return new SigroundDoubleRenderer(this);
	}

	@Override
	public void setParams(final String params) {
		// A null or blank params string keeps the current digit count; only the first
		// whitespace-separated token is read.
		if (params != null && !params.isBlank()) {
			final StringTokenizer tokenizer = new StringTokenizer(params);
			// Throws NumberFormatException if that token is not an integer.
			digits = Integer.parseInt(tokenizer.nextToken());
		}
	}

	@Override
	protected String valueToText(final Object value) {
		if (!(value instanceof Number number)) {
			return super.valueToText(value);
		}
		final double d = number.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return super.valueToText(value);
		}
		// BigDecimal(d) takes the exact binary value before rounding. With 3 digits, 1234.5
		// becomes 1.23E+3 with scale -1, and 0.012345 becomes 0.0123 with scale 4.
		final BigDecimal rounded = new BigDecimal(d).round(new MathContext(digits, RoundingMode.HALF_UP));
		final NumberFormat format = NumberFormat.getInstance(XCNFSettings.getInstance().getFormatLocale());
		// Without grouping, 12300 is shown as "12300" rather than with thousands separators.
		format.setGroupingUsed(false);
		// A negative scale allows no fraction digits, so 1.23E+3 shows as "1230", while 0.0123
		// keeps all four places.
		format.setMaximumFractionDigits(Math.max(0, rounded.scale()));
		return format.format(rounded);
	}

	@Override
	public boolean isNumber() {
		return true;
	}
}
