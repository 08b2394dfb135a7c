/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Turns a number or its text into a Integer; null and blank give null.
 */
public final class IntegerTransformer implements Function<Object, Integer> {

	private static final IntegerTransformer INSTANCE = new IntegerTransformer();

	private IntegerTransformer() {
	}

	public static IntegerTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Integer apply(Object input) {
		Number number = Values.number(input);
		return number == null ? null : number.intValue();
	}
}
