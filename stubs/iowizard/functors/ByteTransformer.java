/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.util.function.Function;

/**
 * Turns a number or its text into a Byte; null and blank give null.
 */
public final class ByteTransformer implements Function<Object, Byte> {

	private static final ByteTransformer INSTANCE = new ByteTransformer();

	private ByteTransformer() {
	}

	public static ByteTransformer instance() {
		return INSTANCE;
	}

	@Override
	public Byte apply(Object input) {
		Number number = Values.number(input);
		return number == null ? null : number.byteValue();
	}
}
