/*
 * Evaluates a string and a prefix and yields whether the string begins with the prefix, e.g.
 * "config.xml" with "conf" gives true; an empty prefix always gives true.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class StartsWith extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int PREFIX_ARG = 1;

	public final static String NAME = "startsWith";

	/**
	 * Each call refills and returns this same object, so a caller holding it sees the next call's
	 * value.
	 */
	private final DipValue result = new SimpleDipValue(2);

	public StartsWith() {
		super(NAME);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		DipValue str, prefix;
		if ((str = args[STRING_ARG].evaluate(params)).getType() == 0) {
			return str;
		}
		if ((prefix = args[PREFIX_ARG].evaluate(params)).getType() == 0) {
			return prefix;
		}
		final String strValue = (String) str.getValue();
		final String prefixValue = (String) prefix.getValue();
		result.setValue(strValue.startsWith(prefixValue));
		return result;
	}
}
