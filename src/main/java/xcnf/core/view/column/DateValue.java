package xcnf.core.view.column;

import java.util.Date;

import xcnf.core.app.XCNFSettings;

/**
 * Search value of a date column: the texts of the lower ("von") and upper ("bis") bound, either of
 * which may be null for an open end.
 */
public final class DateValue {

	private String von;
	private String bis;

	public String getVon() {
		return von;
	}

	public void setVon(final String von) {
		this.von = von;
	}

	public String getBis() {
		return bis;
	}

	public void setBis(final String bis) {
		this.bis = bis;
	}

	/** Sets the lower bound to the date, in the date time format of the settings. */
	public void setDateVon(final Date date) {
		// A null date clears the bound and leaves that end open. A date is written in the
		// settings' format at the time of the call.
		this.von = date == null ? null : XCNFSettings.getDateTimeFormat().format(date);
	}

	/** Sets the upper bound to the date, in the date time format of the settings. */
	public void setDateBis(final Date date) {
		this.bis = date == null ? null : XCNFSettings.getDateTimeFormat().format(date);
	}

	/**
	 * @return the range as {@code von - bis}, an open end left empty
	 */
	@Override
	public String toString() {
		// With both ends open the text is empty, not " - ". With only an upper bound x it is " -
		// x", and with only a lower bound x it is "x - ".
		if (von == null && bis == null) {
			return "";
		}
		return (von == null ? "" : von) + " - " + (bis == null ? "" : bis);
	}
}
