/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Turns a number or its text into a Double; null and blank give null.
 */
public final class DoubleTransformer implements Function<Object, Double> {

	private static final DoubleTransformer INSTANCE = new DoubleTransformer();

	private DoubleTransformer() {
	}

	public static DoubleTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Double apply(Object input) {
		Number number = Values.number(input);
		return number == null ? null : number.doubleValue();
	}
}
