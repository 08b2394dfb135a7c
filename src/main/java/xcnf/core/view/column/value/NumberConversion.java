package xcnf.core.view.column.value;

import java.util.function.UnaryOperator;

/**
 * Conversion of numbers by an arithmetic operation with a constant.
 */
public abstract class NumberConversion<T extends Number> extends AbstractConversion<T> {

	/**
	 * Each entry names the view direction first and the storing direction second. With MULTIPLY
	 * and constant 100, a source of 0.5 shows as 50 and a view of 50 is stored as 0.5.
	 */
	public enum Operation {
		/** {@code View <--> Source = Source * / Konstante} */
		MULTIPLY,
		/** {@code View <--> Source = Source / * Konstante} */
		DIVIDE,
		/** {@code View <--> Source = Source + - Konstante} */
		ADD,
		/** {@code View <--> Source = Source - + Konstante} */
		SUBSTRACT;
	}

	protected NumberConversion(final UnaryOperator<T> function, final UnaryOperator<T> reverse) {
		super(function, reverse);
	}
}
