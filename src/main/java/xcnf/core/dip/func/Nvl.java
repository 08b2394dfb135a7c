/*
 * nvl(value, default) returns the value unless its type is 0 (null), and otherwise the default.
 */
package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.FunctionNode;

@Deprecated(forRemoval = false)
public final class Nvl extends FunctionNode {
	private static final int VALUE_ARG = 0;
	private static final int DEFAULT_ARG = 1;

	public final static String NAME = "nvl";

	public Nvl() {
		// The count is an upper bound of two arguments.
		super(NAME, 2);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		// The default is evaluated only when the value is of type 0.
		final DipValue value = args[VALUE_ARG].evaluate(params);
		// A non-null value is returned as the same instance the argument produced.
		return value.getType() != 0 ? value : args[DEFAULT_ARG].evaluate(params);
	}
}
