/*
 * Formats numbers with a DecimalFormat pattern from setParams, using the decimal symbols of the
 * settings' format locale; other values are shown as plain text.
 */
package xcnf.core.view.column.renderer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import xcnf.core.app.XCNFSettings;

/**
 * Renders numbers with a {@link DecimalFormat} pattern (e.g. {@code 0.00}) in the locale of the settings.
 */
public final class FormattingDoubleRenderer extends XcnfDefaultRenderer {

	/**
	 * Set only by setParams, so it stays null after the no-argument constructor until that call.
	 */
	private NumberFormat numberFormat;

	public FormattingDoubleRenderer() {
		super();
	}

	/**
	 * @param pattern the {@link DecimalFormat} pattern
	 */
	public FormattingDoubleRenderer(final String pattern) {
		super();
		setParams(pattern);
	}

	private FormattingDoubleRenderer(final FormattingDoubleRenderer orig) {
		super(orig);
		// Cloned because a NumberFormat is mutable; a clone keeps the same pattern and symbols
		// without sharing the format.
		this.numberFormat = (NumberFormat) orig.numberFormat.clone();
	}

	@Override
	public FormattingDoubleRenderer makeClone() {
		return new FormattingDoubleRenderer(this);
	}

	@Override
	public void setParams(final String pattern) {
		// The symbols are read from the settings locale once, here. For example, pattern "0.00"
		// with a German locale shows 3.14159 as "3,14".
		numberFormat = new DecimalFormat(pattern.trim(), DecimalFormatSymbols.getInstance(XCNFSettings.getInstance().getFormatLocale()));
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	@Override
	protected String valueToText(final Object value) {
		return value instanceof Number number ? numberFormat.format(number) : super.valueToText(value);
	}

	@Override
	public boolean isNumber() {
		return true;
	}
}
