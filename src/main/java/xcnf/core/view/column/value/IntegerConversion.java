package xcnf.core.view.column.value;

import com.google.common.base.Preconditions;

import java.util.function.UnaryOperator;

/**
 * Konvertiert sowohl von {@code Integer} in {@code Integer} als auch umgekehrt. Nutzung zB. in einer {@link xcnf.core.view.table.DataModel DataModel}.<br>
 * Einige parametrierte Konvertierungen stehen über {@ code IntegerConversion.Predefined} direkt bereit, darüber hinaus lassen sich die Parameter frei wählen.
 *
 * @see {@link xcnf.core.view.column.DynFunctionColumn DynFunctionColumn} bei der Nutzung in einem <tt>FunctionModel</tt>
 * 
 */
public final class IntegerConversion extends NumberConversion<Integer> {

// Nested enums
	public enum Predefined {
		/** Konvertiert nach der Regel <code>View <---> Source = Source + 1</code>. */
		PLUS_PLUS(PLUS_PLUS_CONVERSION),

		/** Konvertiert nach der Regel <code>View <---> Source = Source - 1</code>. */
		MINUS_MINUS(PLUS_PLUS_CONVERSION.toMirrored());

		final IntegerConversion conversion;

		Predefined(final IntegerConversion conversion) {
			this.conversion = conversion;
		}

		/**
		 * @return Die unterliegende Instanz von {@code IntegerConversion}, ohne dass eine neue Instanz erzeugt wird.
		 */
		public final IntegerConversion getConversion() {
			return conversion;
		}
	}

// Constants
	/**
	 * Addiere 1 zum gegebenen Wert:
	 *  
	 * <ul>
	 * <li> <tt><b>Regulär:</b> <code>myValue + 1</code></tt>
	 * <li> <tt><b>Reverse:</b> <code>myValue - 1</code></tt>
	 * </ul>
	 */
	private static final IntegerConversion PLUS_PLUS_CONVERSION = of(NumberConversion.Operation.ADD, 1);


// Constructors
	private IntegerConversion(UnaryOperator<Integer> function, UnaryOperator<Integer> reverse) {
		super(function, reverse);
	}


	@Override
	IntegerConversion toMirrored() {
		return new IntegerConversion(getReverse(), getFunction());
	}


	/**
	 * @return Neue Instanz von {@code IntegerConversion}, bei der die Funktion den Datensatz mit dem geg. Operator ändert, die Reverse-Funktion diesen rückgängig macht.
	 */
	public static IntegerConversion of(NumberConversion.Operation operation, Integer constant) {
		return switch (operation) {
			// Integer division truncates, so the reverse loses the remainder. Example: 7 /2 gives
			// 3, and *2 gives 6.
			case NumberConversion.Operation.MULTIPLY -> of(new MultiplyIntegerWith(constant), new DivideIntegerBy(constant));
			case NumberConversion.Operation.DIVIDE -> of(new DivideIntegerBy(constant), new MultiplyIntegerWith(constant));
			// A null constant throws NullPointerException at the unboxing.
			case NumberConversion.Operation.ADD -> of(new AddInteger(constant), new AddInteger(-1 * constant));
			case NumberConversion.Operation.SUBSTRACT -> of(new AddInteger(-1 * constant), new AddInteger(constant));
		};
	}


	/**
	 * @return Neue Instanz von {@code IntegerConversion} bei der Funktion und Reverse der gegebenen Funktionen entsprechen.
	 *
	 * @param function  je Datensatz anwendbare Funktion <br>
	 *            (man kann sich vorstellen, dass die View-Column die Funktion im Anwendungsfall auf die Source anwendet).
	 * @param reverse  rückgängige Funktion (wie function, aber von Source auf View,<br>
	 *            was in der Regel die inverse Funktion von function darstellt).
	 */
	static IntegerConversion of(UnaryOperator<Integer> function, UnaryOperator<Integer> reverse) {
		return new IntegerConversion(function, reverse);
	}


// Nested classes
	private static final class MultiplyIntegerWith extends ConstantNumberOperation<Integer> {

// Constructors
		/**
		 * Position 1: Konstante
		 * Position 2: Wert
		 */
		public MultiplyIntegerWith(Integer constant) {
			super(constant);
		}

// Function
		@Override
		public Integer apply(Integer operand) {
			// Overflow wraps silently with int arithmetic.
			return (operand == null) ? null : Integer.valueOf(operand * constant);
		}

	} // End of inner class


	private static final class DivideIntegerBy extends ConstantNumberOperation<Integer> {

// Constructors
		/**
		 * Position 1: Konstante (darf nicht null oder 0 sein)
		 * Position 2: Wert
		 */
		public DivideIntegerBy(Integer constant) {
			super(constant);

			// The zero check happens at construction, so a zero divisor fails when the conversion
			// is created, not per value. A null constant has already failed in super.
			Preconditions.checkArgument(constant != 0, "constant must not be zero");
		}

// Function
		@Override
		public Integer apply(Integer operand) {
			// This truncates toward zero. Example: -7/2 gives -3.
			return (operand == null) ? null : Integer.valueOf(operand / constant);
		}

	} // End of inner class


	private static final class AddInteger extends ConstantNumberOperation<Integer> {

// Constructors
		/**
		 * Position 1: Konstante
		 * Position 2: Wert
		 */
		public AddInteger(Integer constant) {
			super(constant);
		}

// Function
		@Override
		public Integer apply(Integer operand) {
			// Null operands stay null, and overflow wraps.
			return (operand == null) ? null : Integer.valueOf(operand + constant);
		}

	} // End of inner class

// End of IntegerConversion
}
