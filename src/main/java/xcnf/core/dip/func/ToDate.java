/*
 * Turns its first argument into a date. A source of type 6 given with a format argument is parsed
 * by SimpleDateFormat in the configured format locale and returned in a shared result object of
 * type 1. Any other source goes through DipValues.convertToDate, and that object itself is
 * returned.
 */
package xcnf.core.dip.func;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import xcnf.core.app.XCNFSettings;
import xcnf.core.dip.ConstantNode;
import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.DipValues;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class ToDate extends FunctionNode {
	private static final int DATE_SOURCE_ARG = 0;
	private static final int DATE_FORMAT_ARG = 1;

	public final static String NAME = "toDate";

	/**
	 * The parser is cached and kept across calls while the format argument is a ConstantNode;
	 * otherwise it is rebuilt on every call from the evaluated pattern.
	 */
	private SimpleDateFormat myDf;
	private final DipValue myValue = new SimpleDipValue(0);

	public ToDate() {
		super(NAME);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		final DipValue res = args[DATE_SOURCE_ARG].evaluate(params);
		final int type = res.getType();
		if (type == 0) {
			return res;
		}
		if (type == 6 && args.length == 2) {
			final DipValue format = args[DATE_FORMAT_ARG].evaluate(params);
			if (format.getType() == 0) {
				// unusable format: fall back to the default conversion
				DipValues.convertToDate(res);
				return res;
			}
			if (myDf == null || !(args[1] instanceof ConstantNode)) {
				myDf = new SimpleDateFormat((String) format.getValue(), XCNFSettings.getInstance().getFormatLocale());
			}
			try {
				final String str = (String) res.getValue();
				final Date date = myDf.parse(str);
				myValue.setType(1);
				myValue.setValue(date);
				return myValue;
			} catch (ParseException exc) {
				// Text that cannot be parsed, such as "abc" against "yyyy-MM-dd", surfaces as a
				// DipException wrapping the ParseException.
				throw new DipException(exc);
			}
		} else {
			DipValues.convertToDate(res);
		}
		return res;
	}
}
