/*
 * Evaluates a string and a suffix argument in order and yields whether the string ends with the
 * suffix, e.g. "report.txt" with "txt" gives true and any string with "" gives true.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class EndsWith extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int SUFFIX_ARG = 1;

	public final static String NAME = "endsWith";

	/**
	 * Each call refills and returns this one object, so a caller holding an earlier result sees it
	 * change.
	 */
	private final DipValue result = new SimpleDipValue(2);

	public EndsWith() {
		super(NAME, 2);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		DipValue str, suffix;
		if ((str = args[STRING_ARG].evaluate(params)).getType() == 0) {
			return str;
		}
		if ((suffix = args[SUFFIX_ARG].evaluate(params)).getType() == 0) {
			return suffix;
		}
		final String strValue = (String) str.getValue();
		final String suffixValue = (String) suffix.getValue();
		result.setValue(strValue.endsWith(suffixValue));
		return result;
	}
}
