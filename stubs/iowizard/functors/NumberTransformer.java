/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Turns a number or its text into a Number (text gives a BigDecimal); null and blank give null.
 */
public final class NumberTransformer implements Function<Object, Number> {

	private static final NumberTransformer INSTANCE = new NumberTransformer();

	private NumberTransformer() {
	}

	public static NumberTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Number apply(Object input) {
		return Values.number(input);
	}
}
