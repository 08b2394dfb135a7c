package xcnf.core.dip.func;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.DipValues;
import xcnf.core.dip.FunctionNode;

/**
 * strlen(x): the length of x as text, for example strlen(123) = 3.
 */
@Deprecated(forRemoval = false)
public final class Strlen extends FunctionNode {
	public final static String NAME = "strlen";

	public Strlen() {
		super(NAME, 1);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		// Other types are converted to their text first; a value of type 0 is returned as is.
		final DipValue res = args[0].evaluate(params);
		DipValues.convertToString(res);
		if (res.getType() == 0) {
			return res;
		}
		res.setValue(Integer.valueOf(((String) res.getValue()).length()));
		// The result is an Integer (type 3).
		res.setType(3);
		return res;
	}
}
