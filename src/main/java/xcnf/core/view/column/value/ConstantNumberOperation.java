package xcnf.core.view.column.value;

import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Arithmetic operation of a value with a constant.
 */
abstract class ConstantNumberOperation<T extends Number> implements UnaryOperator<T> {

	/**
	 * Konstante für die Arithmetikoperation.
	 */
	protected final T constant;

	ConstantNumberOperation(final T constant) {
		// Null is rejected here, so a missing constant fails at construction, not on first apply.
		this.constant = Objects.requireNonNull(constant, "constant must not be null");
	}
}
