/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Turns a number or its text into a Long; null and blank give null.
 */
public final class LongTransformer implements Function<Object, Long> {

	private static final LongTransformer INSTANCE = new LongTransformer();

	private LongTransformer() {
	}

	public static LongTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Long apply(Object input) {
		Number number = Values.number(input);
		return number == null ? null : number.longValue();
	}
}
