/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Turns a boolean, a number (0 is false) or a yes/no text into a Boolean; null and blank give null.
 */
public final class BooleanTransformer implements Function<Object, Boolean> {

	private static final BooleanTransformer INSTANCE = new BooleanTransformer();
	private static final Set<String> TRUE = Set.of("true", "1", "yes", "y", "ja", "j", "x", "wahr");
	private static final Set<String> FALSE = Set.of("false", "0", "no", "n", "nein", "falsch");

	private BooleanTransformer() {
	}

	public static BooleanTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Boolean apply(Object input) {
		if (input instanceof Boolean bool) {
			return bool;
		}
		if (input instanceof Number number) {
			return number.doubleValue() != 0;
		}
		String text = Values.text(input);
		if (text == null) {
			return null;
		}
		String lower = text.toLowerCase(Locale.ROOT);
		if (TRUE.contains(lower)) {
			return Boolean.TRUE;
		} else if (FALSE.contains(lower)) {
			return Boolean.FALSE;
		}
		throw new IllegalArgumentException("Kein Wahrheitswert: '" + text + "'");
	}
}
