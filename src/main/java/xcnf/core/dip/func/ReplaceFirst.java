/*
 * Evaluates a string, a regular expression and a replacement in that order and yields the string
 * with only the leftmost match replaced. The first argument value of type 0 is returned instead,
 * and evaluation stops there.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

@Deprecated(forRemoval = false)
public final class ReplaceFirst extends FunctionNode {
	private static final int STRING_ARG = 0;
	private static final int REGEXP_ARG = 1;
	private static final int REPLACEMENT_ARG = 2;

	public final static String NAME = "replaceFirst";

	private final DipValue result = new SimpleDipValue(6);

	public ReplaceFirst() {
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
		// The replacement follows regex rules, so $n and backslashes are special; "a1b22" with \d+
		// and "#" gives "a#b22".
		result.setValue(strValue.replaceFirst(regExpValue, replacementValue));
		return result;
	}
}
