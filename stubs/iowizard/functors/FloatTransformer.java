/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Turns a number or its text into a Float; null and blank give null.
 */
public final class FloatTransformer implements Function<Object, Float> {

	private static final FloatTransformer INSTANCE = new FloatTransformer();

	private FloatTransformer() {
	}

	public static FloatTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Float apply(Object input) {
		Number number = Values.number(input);
		return number == null ? null : number.floatValue();
	}
}
