/*
 * Formats numbers with the format that the settings create; anything else is shown as plain text.
 */
package xcnf.core.view.column.renderer;

import java.text.NumberFormat;

import xcnf.core.app.XCNFSettings;

/**
 * Renders numbers with the decimal places and locale of the settings.
 */
public final class DoubleRenderer extends XcnfDefaultRenderer {

	/**
	 * Built when the instance is created, so a clone builds a fresh format from the settings at
	 * clone time instead of sharing this one.
	 */
	private final NumberFormat numberFormat = XCNFSettings.getInstance().createDoubleFormat();

	public DoubleRenderer() {
		super();
	}

	private DoubleRenderer(final DoubleRenderer orig) {
		super(orig);
	}

	@Override
	public DoubleRenderer makeClone() {
		return new DoubleRenderer(this);
	}

	@Override
	protected String valueToText(final Object value) {
		// A null or non-number value goes to the base text, so null shows as an empty cell.
		return value instanceof Number number ? numberFormat.format(number) : super.valueToText(value);
	}

	@Override
	public boolean isNumber() {
		return true;
	}
}
