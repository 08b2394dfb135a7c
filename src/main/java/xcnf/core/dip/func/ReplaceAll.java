/*
 * Evaluates a string, a regular expression and a replacement in that order and yields the string
 * with every match replaced. The first argument value of type 0 is returned instead, and
 * evaluation stops there.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class ReplaceAll extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int REGEXP_ARG = 1;
	private static final int REPLACEMENT_ARG = 2;

	public final static String NAME = "replaceAll";

	private final DipValue result = new SimpleDipValue(6);

	public ReplaceAll() {
		super(NAME, 3);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		DipValue str, regExp, replacement;
		if ((str = args[STRING_ARG].evaluate(params)).getType() == 0) {
			return str;
		}
		if ((regExp = args[REGEXP_ARG].evaluate(params)).getType() == 0) {
			return regExp;
		}
		if ((replacement = args[REPLACEMENT_ARG].evaluate(params)).getType() == 0) {
			return replacement;
		}
		final String strValue = (String) str.getValue();
		final String regExpValue = (String) regExp.getValue();
		final String replacementValue = (String) replacement.getValue();
		// The replacement is not literal: $n inserts group n and a backslash escapes the next
		// character, so "a1b22" with \d+ and "#" gives "a#b#".
		result.setValue(strValue.replaceAll(regExpValue, replacementValue));
		return result;
	}
}
