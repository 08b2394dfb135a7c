/*
 * Formats Date values with the settings' date format, or its date-and-time format, chosen by a
 * flag fixed at construction.
 */
package xcnf.core.view.column.renderer;

import java.util.Date;

import xcnf.core.app.XCNFSettings;

/**
 * Renders dates with the date (or date and time) format of the settings.
 */
public final class LegacyDateRenderer extends XcnfDefaultRenderer {

	/**
	 * Fixed for the renderer's lifetime and copied into clones; true selects the date-only format.
	 */
	private final boolean dateOnly;

	public LegacyDateRenderer(final boolean dateOnly) {
		super();
		this.dateOnly = dateOnly;
	}

	private LegacyDateRenderer(final LegacyDateRenderer orig) {
		super(orig);
		this.dateOnly = orig.dateOnly;
	}

	@Override
	public LegacyDateRenderer makeClone() {
		return new LegacyDateRenderer(this);
	}

	@Override
	protected String valueToText(final Object value) {
		if (value instanceof Date date) {
			// The format is fetched from the settings on every call rather than cached in the
			// renderer.
			return (dateOnly ? XCNFSettings.getDateFormat() : XCNFSettings.getDateTimeFormat()).format(date);
		}
		return super.valueToText(value);
	}
}
