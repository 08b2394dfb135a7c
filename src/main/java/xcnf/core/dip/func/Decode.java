package xcnf.core.dip.func;

import java.util.Objects;

import xcnf.core.dip.DipException;
import xcnf.core.dip.DipParams;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.DipValues;
import xcnf.core.dip.FunctionNode;
import xcnf.core.dip.SimpleDipValue;

/**
 * decode(x, k1, v1, k2, v2, ..., default): the value of the first key equal to x, else the default, or a null
 * value without one; like SQL's decode, a null x matches a null key.
 */
@Deprecated(forRemoval = false)
public final class Decode extends FunctionNode {
	public final static String NAME = "decode";

	public Decode() {
		super(NAME);
	}

	@Override
	public DipValue evaluate(final DipParams params) throws DipException {
		// At least a value, one key and one result are needed.
		if (args.length < 3) {
			throw new DipException(NAME + ": at least 3 arguments expected");
		}
		final DipValue value = args[0].evaluate(params);
		int i = 1;
		// The loop walks the key/result pairs. In decode(x, 1, 'a', 2, 'b', 'c') it checks args 1
		// and 3, and arg 5 is the default. With only 5 arguments there is no default, and the
		// result is null.
		for (; i + 1 < args.length; i += 2) {
			// Keys are evaluated only until the first match.
			if (matches(value, args[i].evaluate(params))) {
				return args[i + 1].evaluate(params);
			}
		}
		return i < args.length ? args[i].evaluate(params) : new SimpleDipValue(0);
	}

	private static boolean matches(final DipValue value, final DipValue key) throws DipException {
		// Null matches only null, never an empty or zero value.
		if (value.getType() == 0 || key.getType() == 0) {
			return value.getType() == key.getType();
		}
		if (value.getType() == key.getType()) {
			return Objects.equals(value.getValue(), key.getValue());
		}
		// Different types are compared by their text, so 1 matches '1'; the value is copied
		// because the conversion works in place.
		final DipValue valueText = new SimpleDipValue(value.getType(), value.getValue());
		DipValues.convertToString(valueText);
		DipValues.convertToString(key);
		return Objects.equals(valueText.getValue(), key.getValue());
	}
}
