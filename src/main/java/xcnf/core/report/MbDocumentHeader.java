/*
 * Holds the fixed settings of a document header line and measures its printed width once, in the
 * constructor. Missing text, font or position fall back to an empty string, the default font and
 * centred alignment. Room for the page number is reserved by measuring the digit "8" once for each
 * expected digit, and that width is added to the text width. The getters return these precomputed
 * values unchanged.
 */
package xcnf.core.report;

import java.io.IOException;

import org.openpdf.text.Font;

import xcnf.core.report.pdf.FontFactory;

public final class MbDocumentHeader implements DocumentHeader {
	private final char mWildcard;

	private final String mText;

	private final Font mFont;

	private final MbDocument.Alignment mPosition;
	private final int mDistance;

	private final double mTextLength;

	private final double mTotalPagesLength;

	/**
	 * Defaults are a blank wildcard, empty text, the default font, centred, distance 0 and no page
	 * digits; IOException can come from loading the default font.
	 */
	public MbDocumentHeader() throws IOException {
		this(' ', null, null, null, 0, 0);
	}

	public MbDocumentHeader(char wildcard, String text, Font font, MbDocument.Alignment pos, int distance, int numberOfPageDigits) throws IOException {
		mWildcard = wildcard;
		mText = (text != null ? text : "");
		mFont = font != null ? font : FontFactory.getDefaultFont();
		mPosition = pos != null ? pos : MbDocument.Alignment.CENTER;
		mDistance = distance;
		// Width in points, e.g. 3 digits with an "8" 5.5 pt wide give 16.5 pt.
		mTotalPagesLength = numberOfPageDigits * mFont.getBaseFont().getWidthPoint("8", mFont.getSize());
		// Each wildcard followed by 'n' is dropped before measuring; with '#', "Page #n" is
		// measured as "Page " plus the reserved digit width.
		mTextLength = mFont.getBaseFont().getWidthPoint(mText.replace(Character.toString(mWildcard) + "n", ""), mFont.getSize())
				+ mTotalPagesLength; // Breite der Seitenzahl an Text anfuegen
	}

	@Override
	public final char getWildcard() {
		return mWildcard;
	}

	@Override
	public final String getText() {
		return mText;
	}

	@Override
	public final Font getFont() {
		return mFont;
	}

	@Override
	public final MbDocument.Alignment getPosition() {
		return mPosition;
	}

	@Override
	public final int getDistance() {
		return mDistance;
	}

	@Override
	public final double getTextLength() {
		return mTextLength;
	}

	@Override
	public final double getTotalPagesLength() {
		return mTotalPagesLength;
	}

}
