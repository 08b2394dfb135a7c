package xcnf.core.view.column.value;

import com.google.common.base.Preconditions;

import java.util.function.UnaryOperator;

/**
 * Konvertiert sowohl von {@code Long} in {@code Long} als auch umgekehrt. Nutzung zB. in einer {@link xcnf.core.view.table.DataModel DataModel}.<br>
 * Einige parametrierte Konvertierungen stehen über {@ code LongConversion.Predefined} direkt bereit, darüber hinaus lassen sich die Parameter frei wählen.
 *
 * @see {@link xcnf.core.view.column.DynFunctionColumn DynFunctionColumn} bei der Nutzung in einem <tt>FunctionModel</tt>
 * 
 */
public final class LongConversion extends NumberConversion<Long> {

// Nested enums
	public enum Predefined {
		/** Konvertiert Millisekunden nach der Regel <code>Tage in Millisekunden <---> Tage = Tage * 24 * 60 * 60 * 1000</code>. Superfluid: {@code #MILLIS_TO_DAYS} */
		DAYS_TO_MILLIS(DAYS_TO_MILLIS_CONVERSION),

		/** Konvertiert Tage nach der indirekten Regel <code>Tage <---> Tage in Millisekunden = Tage in Millisekunden / 24 / 60 / 60 / 1000</code>. Superfluid: {@code #DAYS_TO_MILLIS} */
		MILLIS_TO_DAYS(DAYS_TO_MILLIS_CONVERSION.toMirrored()),

		/** Konvertiert Tage in die Millisekunden des Folgetags zum 0 Uhr Zeitpunkt, d.h. nach der Regel <code>Tage in Millisekunden = (Tage + 1) * 24 * 60 * 60 * 1000</code>. */
		DAYS_TO_MILLIS_TO_NEXT_DAY(DAYS_TO_MILLIS_TO_NEXT_DAY_CONVERSION),

		/** Konvertiert Millisekunden abzüglich 1 ms direkt in Tage, d.h. nach der Regel <code>Tage = (Tage in Millisekunden - 1 ms) / 24 / 60 / 60 / 1000</code>. */
		MILLIS_TO_DAYS_TO_DAY_BEFORE(DAYS_TO_MILLIS_TO_NEXT_DAY_CONVERSION.toMirrored());

		final LongConversion conversion;
		

		Predefined(final LongConversion conversion) {
			this.conversion = conversion;
		}
		
		
		/**
		 * @return Die unterliegende Instanz von {@code LongConversion}, ohne dass eine neue Instanz erzeugt wird.
		 */
		public final LongConversion getConversion() {
			return conversion;
		}
	}

// Constants
	/**
	 * Konvertiert Millisekunden nach der Regel <code>Tage <---> Tage in Millisekunden = Tage * 24 * 60 * 60 * 1000</code>, d.h. Tage als Ganzzahlen, wobei Bruchteile eines Tages verworfen werden:
	 * 
	 * <ul>
	 * <li> <tt><b>Regulär:</b> <code>myDays * 24 * 60 * 60 * 1000</code></tt>
	 * <li> <tt><b>Reverse:</b> <code>myDays / 24 / 60 / 60 / 1000</code></tt>
	 * </ul>
	 * Siehe auch {@link LongConversion#DAYS_TO_MILLIS_TO_NEXT_DAY_CONVERSION}.
	 */
	private static final LongConversion DAYS_TO_MILLIS_CONVERSION = of(NumberConversion.Operation.MULTIPLY, 24L /* Stunden */ * 60 /* Minuten */ * 60 /* Sekunden */ * 1000 /* Millisekunden */);

	/**
	 * Konvertiert Tage in die Millisekunden des Folgetags zum 0 Uhr Zeitpunkt; die Reverse-Funktion zieht vor der Umrechnung <strong>1 ms</strong> ab:
	 * 
	 * <ul>
	 * <li> <tt><b>Regulär:</b> <code>myDays * 24 * 60 * 60 * 1000 + 24 * 60 * 60 * 1000</code></tt>
	 * <li> <tt><b>Reverse:</b> <code>(myMillis - 1) / 24 / 60 / 60 / 1000</code></tt>
	 * </ul>
	 */
	private static final LongConversion DAYS_TO_MILLIS_TO_NEXT_DAY_CONVERSION;

	static {
		// This must come after DAYS_TO_MILLIS_CONVERSION in textual order, or that field would
		// still be null here. Example: 2 days gives 172,800,000 + 86,400,000 = 259,200,000.
		DAYS_TO_MILLIS_TO_NEXT_DAY_CONVERSION = new LongConversion(
				DAYS_TO_MILLIS_CONVERSION.getFunction().andThen(new AddLong(24L /* Stunden */ * 60 /* Minuten */ * 60 /* Sekunden */ * 1000 /* Millisekunden */))::apply,
				new AddLong(-1L).andThen(DAYS_TO_MILLIS_CONVERSION.getReverse())::apply);
	}


// Constructors
	private LongConversion(UnaryOperator<Long> function, UnaryOperator<Long> reverse) {
		super(function, reverse);
	}


	@Override
	LongConversion toMirrored() {
		return new LongConversion(getReverse(), getFunction());
	}


	/**
	 * @return Neue Instanz von {@code LongConversion}, bei der die Funktion den Datensatz mit dem geg. Operator ändert, die Reverse-Funktion diesen rückgängig macht.
	 */
	public static LongConversion of(NumberConversion.Operation operation, Long constant) {
		return switch (operation) {
			// The reverse truncates partial days. Example: 90,000,000 ms gives 1 day.
			case NumberConversion.Operation.MULTIPLY -> of(new MultiplyLongWith(constant), new DivideLongBy(constant));
			case NumberConversion.Operation.DIVIDE -> of(new DivideLongBy(constant), new MultiplyLongWith(constant));
			case NumberConversion.Operation.ADD -> of(new AddLong(constant), new AddLong(-1L * constant));
			case NumberConversion.Operation.SUBSTRACT -> of(new AddLong(-1L * constant), new AddLong(constant));
		};
	}


	/**
	 * @return Neue Instanz von {@code LongConversion} bei der Funktion und Reverse der gegebenen Funktionen entsprechen.
	 *
	 * @param function  je Datensatz anwendbare Funktion <br>
	 *            (man kann sich vorstellen, dass die View-Column die Funktion im Anwendungsfall auf die Source anwendet).
	 * @param reverse  rückgängige Funktion (wie function, aber von Source auf View,<br>
	 *            was in der Regel die inverse Funktion von function darstellt).
	 */
	static LongConversion of(UnaryOperator<Long> function, UnaryOperator<Long> reverse) {
		return new LongConversion(function, reverse);
	}


// Nested classes
	private static final class MultiplyLongWith extends ConstantNumberOperation<Long> {

// Constructors
		/**
		 * Position 1: Konstante
		 * Position 2: Wert
		 */
		public MultiplyLongWith(Long constant) {
			super(constant);
		}

// Function
		@Override
		public Long apply(Long operand) {
			// Overflow wraps silently. Day counts above roughly 106 million overflow.
			return (operand == null) ? null : Long.valueOf(operand * constant);
		}

	} // End of inner class


	private static final class DivideLongBy extends ConstantNumberOperation<Long> {

// Constructors
		/**
		 * Position 1: Konstante (darf nicht null oder 0 sein)
		 * Position 2: Wert
		 */
		public DivideLongBy(Long constant) {
			super(constant);
			
			Preconditions.checkArgument(constant != 0, "constant must not be zero");
		}

// Function
		@Override
		public Long apply(Long operand) {
			// Truncation goes toward zero, so negative millis round toward day 0, not down.
			return (operand == null) ? null : Long.valueOf(operand / constant);
		}

	} // End of inner class


	private static final class AddLong extends ConstantNumberOperation<Long> {

		// Constructors
		/**
		 * Position 1: Konstante
		 * Position 2: Wert
		 */
		public AddLong(Long constant) {
			super(constant);
		}

// Function
		@Override
		public Long apply(Long operand) {
			return (operand == null) ? null : Long.valueOf(operand + constant);
		}

	} // End of inner class

// End of LongConversion
}
