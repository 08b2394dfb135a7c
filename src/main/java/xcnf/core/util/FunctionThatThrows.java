package xcnf.core.util;

import java.util.function.Function;

/**
 * A function that may throw a checked exception. Called as plain {@link Function}, a checked
 * exception comes wrapped in an {@link UncheckedFunctionException}.
 */
@FunctionalInterface
public interface FunctionThatThrows<T, R, E extends Exception> extends Function<T, R> {

	R applyThrows(T input) throws E;

	@Override
	default R apply(T input) {
		try {
			return applyThrows(input);
		} catch (RuntimeException unchecked) {
			throw unchecked;
		} catch (Exception checked) {
			throw new UncheckedFunctionException(checked);
		}
	}
}
