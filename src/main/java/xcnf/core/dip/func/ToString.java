/*
 * Converts its first argument to text. With a format argument, values of types 3, 4 and 5 go
 * through DecimalFormat, and type 1 values are cast to Date and go through SimpleDateFormat; the
 * formatted text is returned in a shared result object of type 6. A type 0 value is returned
 * untouched. With one argument, a type 0 format or any other type, the code falls back to
 * DipValues.convertToString on the evaluated value itself.
 */
package xcnf.core.dip.func;

import java.math.RoundingMode;
import java.text.DecimalFormat;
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
public final class ToString extends FunctionNode {
	private static final int VALUE_ARG = 0;

	private static final int FORMAT_ARG = 1;
	private static final int ARGS_COUNT = 2;

	public final static String NAME = "toString";

	private final DipValue myValue = new SimpleDipValue(0);
	/**
	 * Both formatters are cached and reused while the format argument is a ConstantNode; otherwise
	 * each call builds a new one from the evaluated pattern.
	 */
	private DecimalFormat myDec;
	private SimpleDateFormat myDf;

	public ToString() {
		super(NAME, ARGS_COUNT);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		final DipValue res = args[VALUE_ARG].evaluate(params);
		final int type = res.getType();
		if (type == 0) {
			return res;
		}
		if (args.length != ARGS_COUNT) {
			DipValues.convertToString(res);
			return res;
		}
		final DipValue format = args[FORMAT_ARG].evaluate(params);
		if (format.getType() == 0) {
			DipValues.convertToString(res);
			return res;
		}
		final String str;
		switch (type) {
		case 3:
		case 4:
		case 5:
			str = formatNumber(res, format);
			break;
		case 1:
			str = formatDate(res, format);
			break;
		default:
			DipValues.convertToString(res);
			return res;
		}
		myValue.setType(6);
		myValue.setValue(str);
		return myValue;
	}

	private String formatNumber(final DipValue res, final DipValue format) {
		if (myDec == null || !(args[FORMAT_ARG] instanceof ConstantNode)) {
			myDec = new DecimalFormat((String) format.getValue());
			// HALF_UP rounds ties away from zero: with pattern "0", 2.5 gives "3" where
			// DecimalFormat's default half-even would give "2".
			myDec.setRoundingMode(RoundingMode.HALF_UP);
		}
		return myDec.format(res.getValue());
	}

	private String formatDate(final DipValue res, final DipValue format) {
		if (myDf == null || !(args[FORMAT_ARG] instanceof ConstantNode)) {
			myDf = new SimpleDateFormat((String) format.getValue(),
					XCNFSettings.getInstance().getFormatLocale());
		}
		return myDf.format((Date) res.getValue());
	}
}
