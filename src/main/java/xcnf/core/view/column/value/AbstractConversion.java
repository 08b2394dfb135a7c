/*
 * Wraps a pair of unary operators so that convert applies the first and reconvert the second.
 * Subclasses supply only the pair and a mirrored version with the two swapped.
 */
package xcnf.core.view.column.value;

import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Conversion from a function and its reverse.
 */
public abstract class AbstractConversion<T> implements Conversion<T> {

	private final UnaryOperator<T> function;
	private final UnaryOperator<T> reverse;

	protected AbstractConversion(final UnaryOperator<T> function, final UnaryOperator<T> reverse) {
		// Both operators are checked at construction, so convert and reconvert never meet a null
		// function.
		this.function = Objects.requireNonNull(function, "function must not be null");
		this.reverse = Objects.requireNonNull(reverse, "reverse must not be null");
	}

	/**
	 * Package-private so that toMirrored implementations in this package can pass the pair swapped
	 * to a new instance.
	 */
	final UnaryOperator<T> getFunction() {
		return function;
	}

	final UnaryOperator<T> getReverse() {
		return reverse;
	}

	/**
	 * @return the conversion with function and reverse swapped
	 */
	abstract AbstractConversion<T> toMirrored();

	@Override
	public final T convert(final T value) {
		return function.apply(value);
	}

	@Override
	public final T reconvert(final T value) {
		// Applies the reverse operator only; the code does not check that it undoes the function.
		return reverse.apply(value);
	}
}
