/*
 * Evaluates its single argument, passes that value to DipValues.convertToInteger and returns the
 * same object rather than a separate result.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.DipValues;
import xcnf.core.dip.FunctionNode;

@Deprecated(forRemoval = false)
public final class ToInteger extends FunctionNode {
	public final static String NAME = "toInteger";

	public ToInteger() {
		super(NAME, 1);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		final DipValue res = args[0].evaluate(params);
		DipValues.convertToInteger(res);
		return res;
	}
}
