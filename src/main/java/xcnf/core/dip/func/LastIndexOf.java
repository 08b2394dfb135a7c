/*
 * Works like the forward search but uses String.lastIndexOf, so the optional third argument bounds
 * the search from the right. An argument value of type 0 is returned unchanged, and the remaining
 * arguments are skipped.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class LastIndexOf extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int SUBSTRING_ARG = 1;
	private static final int FROM_INDEX_ARG = 2;

	public final static String NAME = "lastIndexOf";
	
	private final DipValue result = new SimpleDipValue(3);

	public LastIndexOf() {
		super(NAME, 3);
	}

	@Override
	public DipValue evaluate(DipParams params) throws DipException {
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
		// "banana" and "an" give 3; with a start of 2 the match must begin at or before index 2,
		// which gives 1; no match gives -1.
		if (args.length == 2) {
			res = strValue.lastIndexOf(subValue);
		} else {
			DipValue from = args[FROM_INDEX_ARG].evaluate(params);
			if (from.getType() == 0) {
				return from;
			}
			int fromValue = ((Integer) from.getValue()).intValue();
			res = strValue.lastIndexOf(subValue, fromValue);
		}
		result.setValue(res);
		return result;
	}
}
