/*
 * Evaluates a string, a start index and an optional end index and yields String.substring over
 * them. An argument value of type 0 is returned unchanged, and evaluation of later arguments
 * stops.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class Substr extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int FROM_INDEX_ARG = 1;
	private static final int TO_INDEX_ARG = 2;

	public final static String NAME = "substr";

	private final DipValue result = new SimpleDipValue(6);

	public Substr() {
		super(NAME, 3);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		DipValue str, from;
		if ((str = args[STRING_ARG].evaluate(params)).getType() == 0) {
			return str;
		}
		if ((from = args[FROM_INDEX_ARG].evaluate(params)).getType() == 0) {
			return from;
		}
		final String strValue = (String) str.getValue();
		final Integer fromIndex = (Integer) from.getValue();
		// "hello" with 1 gives "ello"; with 1 and 3 it gives "el", because the end is excluded. An
		// index below 0, an index past the length, or a start above the end throws
		// StringIndexOutOfBoundsException.
		if (args.length == 2) {
			result.setValue(strValue.substring(fromIndex.intValue()));
		} else {
			final DipValue to = args[TO_INDEX_ARG].evaluate(params);
			if (to.getType() == 0) {
				return to;
			}
			final Integer toIndex = (Integer) to.getValue();
			result.setValue(strValue.substring(fromIndex.intValue(), toIndex.intValue()));
		}
		return result;
	}
}
