/*
 * Evaluates a string, a substring and an optional start index, and yields the first position of
 * the substring via String.indexOf, or -1 when it is absent. An argument value of type 0 is
 * returned unchanged, and the arguments after it are not evaluated.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class IndexOf extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int SUBSTRING_ARG = 1;
	private static final int FROM_INDEX_ARG = 2;

	public final static String NAME = "indexOf";

	private final DipValue result = new SimpleDipValue(3);

	public IndexOf() {
		super(NAME, 3);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		DipValue str, sub;
		if ((str = args[STRING_ARG].evaluate(params)).getType() == 0) {
			return str;
		}
		if ((sub = args[SUBSTRING_ARG].evaluate(params)).getType() == 0) {
			return sub;
		}
		final String strValue = (String) str.getValue();
		final String subValue = (String) sub.getValue();
		final Integer res;
		// With only two arguments the search starts at 0: "banana" and "an" give 1, and with a
		// start of 2 they give 3.
		if (args.length == 2) {
			res = strValue.indexOf(subValue);
		} else {
			final DipValue from = args[FROM_INDEX_ARG].evaluate(params);
			if (from.getType() == 0) {
				return from;
			}
			final int fromValue = ((Integer) from.getValue()).intValue();
			res = strValue.indexOf(subValue, fromValue);
		}
		result.setValue(res);
		return result;
	}
}
