package xcnf.core.view.column.value;

import java.util.Date;
import java.util.Objects;
import java.util.function.UnaryOperator;

import xcnf.core.util.Dates;

/**
 * Konvertiert sowohl von {@code Date} in {@code Date} als auch umgekehrt. Nutzung zB. in einer {@link xcnf.core.view.table.DataModel DataModel}.<br>
 * Einige parametrierte Konvertierungen stehen über {@ code DateConversion.Predefined} direkt bereit, darüber hinaus lassen sich die meisten Parameter frei wählen.
 *
 * @see {@link xcnf.core.view.column.DynFunctionColumn DynFunctionColumn} bei der Nutzung in einem <tt>FunctionModel</tt>
 * 
 */
public final class DateConversion extends AbstractConversion<Date> {

// Nested enums
	public enum Predefined {
		/** Konvertiert jeden Tag auf den Folgetag. Superfluid: {@code #TO_DAY_BEFORE} */
		TO_NEXT_DAY(NEXT_DAY_CONVERSION),

		/** Konvertiert rückwärts, also vom Folgetag auf den derzeitigen Tag. Superfluid: {@code #TO_NEXT_DAY}*/
		TO_DAY_BEFORE(DAY_BEFORE_CONVERSION);

		/**
		 * The constants referenced here must be initialised before the enum is first used. Because
		 * the enum is initialised lazily, on its own first access, they already are.
		 */
		final DateConversion conversion;

		Predefined(final DateConversion conversion) {
			this.conversion = conversion;
		}

		/**
		 * @return Die unterliegende Instanz von {@code DateConversion}, ohne dass eine neue Instanz erzeugt wird.
		 */
		public final DateConversion getConversion() {
			return conversion;
		}
	}

// Constants
	/**
	 * Berechnet den Folgetag, wobei Uhrzeit und Zeitzone beibehalten bleiben:
	 * 
	 * <ul>
	 * <li><b>Regulär:</b> <code>myDate + 1 Tag</code>
	 * <li><b>Reverse:</b> <code>myDate - 1 Tag</code>
	 * </ul>
	 */
	private static final DateConversion NEXT_DAY_CONVERSION = DateConversion.of(Add.days(1), Add.days(-1));

	/**
	 * Berechnet den Vortag, wobei Uhrzeit und Zeitzone beibehalten bleiben:
	 * 
	 * <ul>
	 * <li><b>Regulär:</b> <code>myDate - 1 Tag</code>
	 * <li><b>Reverse:</b> <code>myDate + 1 Tag</code>
	 * </ul>
	 */
	private static final DateConversion DAY_BEFORE_CONVERSION = NEXT_DAY_CONVERSION.toMirrored();


// Constructors
	private DateConversion(UnaryOperator<Date> function, UnaryOperator<Date> reverse) {
		super(function, reverse);
	}


	@Override
	DateConversion toMirrored() {
		// Swapping function and reverse gives the inverse conversion. Mirroring twice yields the
		// original behaviour.
		return new DateConversion(getReverse(), getFunction());
	}


	/**
	 * @return Neue Instanz von {@code DateConversion}, bei der die Funktion den Datensatz mit dem geg. Operator ändert, die Reverse-Funktion diesen rückgängig macht.
	 */
	public static DateConversion of(Operation operation, Integer constant) {
		return switch (operation) {
			// A null constant throws NullPointerException here, at the unboxing for the negation.
			// Subtracting months is not always an exact inverse. Example: Jan 31 +1 month, then -1
			// month, need not return Jan 31.
			case ADD_DAYS -> of(Add.days(constant), Add.days(-1 * constant));
			case ADD_MONTHS -> of(Add.months(constant), Add.months(-1 * constant));
		};
	}


	/**
	 * @return Neue Instanz von {@code DateConversion} mit den gegebenen Funktionen.
	 *
	 * @param function  je Datensatz anwendbare Funktion <br>
	 *            (man kann sich vorstellen, dass die View-Column die Funktion im Anwendungsfall auf die Source anwendet).
	 * @param reverse  rückgängige Funktion (wie function, aber von Source auf View,<br>
	 *            was in der Regel die inverse Funktion von function darstellt).
	 */
	static DateConversion of(UnaryOperator<Date> function, UnaryOperator<Date> reverse) {
		return new DateConversion(function, reverse);
	}


// Nested classes
	public enum Operation {
		/** Addiert (ganze) Tage aufs gegebene Datum. {@code View <--> Source = Source +- Tage} */
		ADD_DAYS,

		/** Addiert (ganze) Monate aufs gegebene Datum. {@code View <--> Source = Source +- Monate} */
		ADD_MONTHS;
	}


	private abstract static class ConstantDateOperation implements UnaryOperator<Date> {

		/**
		 * Konstante (zB. 1 für Folgetag bei Tagen, oder 2 für Zweiwochenrhythmus) für Arithmetikoperation.
		 */
		protected final Integer constant;


		ConstantDateOperation(Integer constant) {
			// The null check fails fast at construction rather than when the operation is applied.
			this.constant = Objects.requireNonNull(constant, "constant must not be null");
		}
	}


	private abstract static class Add extends ConstantDateOperation {

		/**
		 * Position 1: Konstante
		 * Position 2: Datum
		 */
		Add(Integer constant) {
			super(constant);
		}


// Factories
		static Add days(Integer days) {
			return new Add(days) {
				@Override
				public Date apply(Date date) {
					// Null dates pass through as null in both directions.
					return (date == null) ? null : Dates.addDays(date, constant);
				}
			};
		}


		static Add months(Integer months) {
			return new Add(months) {
				@Override
				public Date apply(Date date) {
					return (date == null) ? null : Dates.addMonths(date, constant);
				}
			};
		}

	} // End of inner class

// End of DateConversion
}
