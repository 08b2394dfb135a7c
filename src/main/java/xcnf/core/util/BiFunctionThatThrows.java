package xcnf.core.util;

import java.util.function.BiFunction;

/**
 * A function of two arguments that may throw a checked exception. Called as plain
 * {@link BiFunction}, a checked exception comes wrapped in an {@link UncheckedFunctionException}.
 */
@FunctionalInterface
public interface BiFunctionThatThrows<T, U, R, E extends Exception> extends BiFunction<T, U, R> {

	R applyThrows(T first, U second) throws E;

	@Override
	default R apply(T first, U second) {
		try {
			return applyThrows(first, second);
		} catch (RuntimeException unchecked) {
			// Unchecked exceptions pass unwrapped. Only checked ones are wrapped.
			throw unchecked;
		} catch (Exception checked) {
			// The original checked exception is kept inside the wrapper.
			throw new UncheckedFunctionException(checked);
		}
	}
}
