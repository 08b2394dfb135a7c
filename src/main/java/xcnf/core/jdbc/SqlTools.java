package xcnf.core.jdbc;

import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A collection of miscellaneous static helper functions to compose SQL statements.
 *
 * @see StringBuilder
 */
public final class SqlTools {

	/**
	 * The maximum number of expressions which can be put into one list 
	 * of the SQL function IN (...). 
	 */
	public static final int MAX_NB_EXP_IN_A_LIST = 1000;
	
	/**
	 * The average character size of the String representation of a item
	 * which is part of a so called SQL set "(item_0, ..., item_n)". 
	 * Note this includes the length of the separator ','.
	 * 
	 * @see xcnf.core.jdbc.SqlTools#appendSqlSet(StringBuilder, Iterator)
	 * @see xcnf.core.jdbc.SqlTools#toSqlSet(Iterator)
	 * @see xcnf.core.jdbc.SqlTools#toSqlSet(Iterable)
	 */
	public static final int AVG_SET_VALUE_SIZE = String.valueOf(Long.MAX_VALUE).length() + "(),".length();
	
	/** An always true expression for WHERE clauses. */
	public static final String ALWAYS_TRUE_TERM = "1=1";

	/** An always false expression for WHERE clauses. */
	public static final String ALWAYS_FALSE_TERM = "1=0";
	
	/** An SQL term to check if an element is not null. */
	public static final String IS_NOT_NULL = "is not null";

	/**
	 * the sequence of characters used to escape from an SQL line comment
	 */
	private static final char ESCAPE_SQL_COMMENT = '\n';

	/**
	 * Each keyword starts with a newline so that a preceding "--" line comment cannot swallow it.
	 */
	public static final String AND = ESCAPE_SQL_COMMENT + "AND ";
	public static final String OR = ESCAPE_SQL_COMMENT + "OR ";
	/**
	 * Without a leading newline, NOT relies on the caller putting ESCAPE_SQL_COMMENT before it, as
	 * appendInCondition does.
	 */
	public static final String NOT = "not";
	public static final String WHERE = ESCAPE_SQL_COMMENT + "WHERE ";
	public static final String IN = ESCAPE_SQL_COMMENT + "IN ";
	public static final String INTERSECT = ESCAPE_SQL_COMMENT + "INTERSECT ";
	public static final String ORDER_BY = ESCAPE_SQL_COMMENT + "ORDER BY ";
	
	/**
	 * Throws instead of only being private so that reflective instantiation fails too.
	 */
	private SqlTools() {
		throw new NoSuchMethodError(getClass().getSimpleName()+" cannot be instantiated.");
	}
	
	/**
	 * Escapes the given String buffer from the currently possibly in place SQL line comment
	 * <p>This has the effect in that it will append a new line unless the buffer 
	 * already ends with a new line character.</p>
	 * <p>Keep in mind that this is only a valid operation as part of SQL query compositions, 
	 * i.e., multiple calls to this function and subsequent appearing operations 
	 * may lead in an invalid SQL query, i.e., the additional inserted new line character
	 * might escape the following operations too within an SQL comment.</p>
	 * 
	 * @param builder the builder to escape
	 * @return the input parameter
	 */
	public static StringBuilder escapeFromPossibleSqlLineComment(StringBuilder builder) {
		final int len = builder.length();
		// An empty buffer also gets a newline, so repeated calls add at most one newline in a row.
		if (len == 0 || builder.charAt(len-1) != '\n') {
			builder.append('\n');
		}
		return builder;
	}

	/**
	 * Appends an always true condition, see {@link #ALWAYS_TRUE_TERM}, to the buffer.
	 * 
	 * @param builder the buffer
	 * @return the input parameter
	 */
	public static StringBuilder appendAlwaysTrueCondition(StringBuilder builder) {
		return builder.append(ALWAYS_TRUE_TERM);
	}

	/**
	 * Appends an always false condition, see {@link #ALWAYS_FALSE_TERM},
	 * to the buffer.
	 * 
	 * @param builder the buffer
	 * @return the input parameter
	 */
	public static StringBuilder appendAlwaysFalseCondition(StringBuilder builder) {
		return builder.append(ALWAYS_FALSE_TERM);
	}

	/**
	 * Creates an SQL comparison term for a column and a value.
	 * @param expression the column to compare
	 * @param value the value which is used for comparison
	 * @return a comparison of column equals value
	 * @see #appendEqualsCondition(StringBuilder, CharSequence, Object)
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 */
	public static <T> String toEqualsCondition(CharSequence expression, T value) {
		return appendEqualsCondition(new StringBuilder(), expression, value).toString();
	}
	
	/**
	 * Creates an SQL comparison term for a column and a value.
	 * @param appendable the buffer to which the condition is to be appended.
	 * @param column the column to compare
	 * @param value the value which is used for comparison
	 * @return a comparison of column equals value
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 * @see #toEqualsCondition(CharSequence, Object)
	 * @see #toInCondition(CharSequence, Iterable)
	 */
	public static <T> StringBuilder appendEqualsCondition(StringBuilder appendable, CharSequence column, T value) {
		// The value is appended with String.valueOf semantics and is neither quoted nor escaped;
		// strings must be passed through toSQLString first.
		return appendable.append(column).append('=').append(value);
	}
	
	/**
	 * Creates an SQL IN comparison term for a column and the bound values.
	 * @param expression the column to compare
	 * @param values the values to compare
	 * @return a comparison of column IN (values)
	 * @see #toInCondition(CharSequence, Iterable, Function)
	 * @see #toAppendableInCondition(CharSequence, Iterable)
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 */
	public static <T> String toInCondition(CharSequence expression, final Iterable<T> values) {
		return toInCondition(expression, values, Function.identity());
	}
	
	/**
	 * Creates an SQL IN comparison term for a column and the bound values, 
	 * which are transformed from the given type T into a SQL expression using
	 * the mapper function. 
	 * <p>
	 * The mapper can be of course the <code>Object::toString</code> method.
	 * </p>
	 * @param <T> the type which is bound to the column
	 * @param <R> the type which is obtained from the mapper function 
	 * @param column the column to compare
	 * @param values the values to compare
	 * @param mapper the function to apply on each value to obtain an sql expression
	 * @return a comparison of column IN (values)
	 * @see #toInCondition(CharSequence, Iterable)
	 * @see #toAppendableInCondition(CharSequence, Iterable)
	 * @see #toAppendableInCondition(CharSequence, Iterable, Function)
	 * @see #appendInCondition(StringBuilder, CharSequence, List, Function)
	 */
	public static <T, R> String toInCondition(
			CharSequence column, 
			final Iterable<T> values, 
			final Function<? super T,? extends R> mapper) {
		return toAppendableInCondition(column, values, mapper).toString();
	}
	
	/**
	 * Creates an SQL IN comparison term for a column and the bound values.
	 * @param expression the column to compare
	 * @param values the values to compare
	 * @return a comparison of column IN (values)
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 */
	public static <T> StringBuilder toAppendableInCondition(
			CharSequence expression, 
			final Iterable<T> values) {
		return toAppendableInCondition(expression, values, Function.identity());
	}
	
	/**
	 * Creates an SQL IN comparison term for a column and the bound values, 
	 * which are transformed from the given type T into a SQL expression using
	 * the mapper function. 
	 * <p>
	 * The mapper can be of course the <code>Object::toString</code> method.
	 * </p>
	 * @param <T> the type which is bound to the column
	 * @param <R> the type which is obtained from the mapper function 
	 * @param column the column to compare
	 * @param values the values to compare
	 * @param mapper the function to apply on each value to obtain an sql expression
	 * @return a comparison of column IN (values)
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 * @see #appendInCondition(StringBuilder, CharSequence, List, Function)
	 */
	public static <T, R> StringBuilder toAppendableInCondition(
			CharSequence column, 
			final Iterable<T> values, 
			final Function<? super T,? extends R> mapper) {
		return toAppendableInCondition(column, values, mapper, false);
	}
	
	/**
	 * Creates an SQL IN comparison term for a column and the bound values, 
	 * which are transformed from the given type T into a SQL expression using
	 * the mapper function. 
	 * <p>
	 * The mapper can be of course the <code>Object::toString</code> method.
	 * The last parameter can be set to negate the term.
	 * </p>
	 * @param <T> the type which is bound to the column
	 * @param <R> the type which is obtained from the mapper function 
	 * @param column the column to compare
	 * @param values the values to compare
	 * @param mapper the function to apply on each value to obtain an sql expression
	 * @param negate if the expression should be negated
	 * @return a comparison of column IN (values)
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 * @see #appendInCondition(StringBuilder, CharSequence, List, Function, boolean)
	 */
	public static <T, R> StringBuilder toAppendableInCondition(
			CharSequence column, 
			final Iterable<T> values, 
			final Function<? super T,? extends R> mapper,
			boolean negate) {
		return appendInCondition(new StringBuilder(), column, values, mapper, negate);
	}
	
	/**
	 * Appends an SQL IN comparison term for a column and one value.
	 * <p>This is the same as calling 
	 * {@link #appendEqualsCondition(StringBuilder, CharSequence, Object)}
	 * but results in a more compact SQL statement.</p>
	 * @param builder the buffer to which the condition is to be appended.
	 * @param column the column to compare
	 * @param value the values to compare
	 * @return a comparison of (column IN (value))
	 * @see #appendEqualsCondition(StringBuilder, CharSequence, Object)
	 * @see #appendInCondition(StringBuilder, CharSequence, List)
	 */
	public static <T> StringBuilder appendInCondition(StringBuilder builder, CharSequence column, List<T> value) {
		return appendInCondition(builder, column, (Iterable<T>) value);
	}
	
	
	/**
	 * Appends an SQL IN comparison term for a column and the bound values.
	 * @param builder the buffer to which the condition is to be appended.
	 * @param column the column to compare
	 * @param values the values to compare
	 * @return a comparison of (column IN (values))
	 * @see #appendInCondition(StringBuilder, CharSequence, Iterable, Function)
	 */
	public static <T> StringBuilder appendInCondition(
			StringBuilder builder, 
			CharSequence column, 
			final Iterable<T> values) {
		return appendInCondition(builder, column, values, Function.identity());
	}
	
	/**
	 * Appends an SQL IN comparison term for a column and the bound values, 
	 * which are transformed from the given type T into a SQL expression using
	 * the mapper function. 
	 * <p>
	 * The mapper can be of course the <code>Object::toString</code> method.
	 * </p>
	 * @param <T> the type which is bound to the column
	 * @param <R> the type which is obtained from the mapper function 
	 * @param builder the buffer to which the condition is to be appended.
	 * @param column the column to compare
	 * @param values the values to compare
	 * @param mapper the function to apply on each values to obtain an sql expression
	 * @return a comparison of (column IN (values))
	 * @see #appendInCondition(StringBuilder, CharSequence, Iterable, Function, boolean)
	 */
	public static <T, R> StringBuilder appendInCondition(
			StringBuilder builder, 
			CharSequence column, 
			final Iterable<T> values,
			final Function<? super T,? extends R> mapper) {
		return appendInCondition(builder, column, values, mapper, false);
	}
	
	/**
	 * Appends an SQL IN comparison term for a column and the bound values, 
	 * which are transformed from the given type T into a SQL expression using
	 * the mapper function. 
	 * <p>
	 * The mapper can be of course the <code>Object::toString</code> method.
	 * The last parameter can be set to negate the term.
	 * This method also internally splits up the 
	 * IN condition into several, bound by the 
	 * {@link #MAX_NB_EXP_IN_A_LIST} constant,
	 * which are connected with ORs, or with ANDs if negated.
	 * </p>
	 * @param <T> the type which is bound to the column
	 * @param <R> the type which is obtained from the mapper function
	 * @param builder the buffer to which the condition is to be appended.
	 * @param expression the expression to compare
	 * @param values the values to compare
	 * @param mapper the function to apply on each values to obtain an sql expression
	 * @param negate if the expression should be negated
	 * @return a comparison of (column IN (values))
	 * @see #MAX_NB_EXP_IN_A_LIST
	 */
	@SuppressWarnings("null")
	public static <T, R> StringBuilder appendInCondition(
			StringBuilder builder, 
			CharSequence expression, 
			final Iterable<T> values,
			final Function<? super T,? extends R> mapper,
			boolean negate) {
		// An empty collection yields a constant term instead of "IN ()", which SQL rejects: "1=0"
		// for IN and "1=1" for NOT IN, so the logical result stays the same.
		Iterator<T> iter = values.iterator();
		if (!iter.hasNext()) {
			builder.append(negate ? ALWAYS_TRUE_TERM : ALWAYS_FALSE_TERM);
			return builder;
		}
		// The outer parentheses keep the OR-joined chunks together when the result is combined
		// with AND by the caller.
		builder.append('(');
		do {
			builder.append(expression);
			if (negate) {
				builder.append(ESCAPE_SQL_COMMENT).append(NOT);
			}
			builder.append(IN).append('(');
			// Each chunk holds at most MAX_NB_EXP_IN_A_LIST values; for example, 2500 values give
			// chunks of 1000, 1000 and 500.
			for (
					int i = 0; 
					i < MAX_NB_EXP_IN_A_LIST && iter.hasNext(); 
					i++) {
				// Every value is followed by a comma; the last one is overwritten with ')' below,
				// which is sound because each chunk has at least one value.
				builder.append(mapper.apply(iter.next())).append(',');
			}
			// replace last ',' - character
			builder.setCharAt(builder.length() - 1, ')');
			if (iter.hasNext()) {
				// NOT IN chunks are joined with AND and IN chunks with OR, so the split keeps the
				// meaning of a single list.
				builder.append(negate ? AND : OR); 
			} else {
				return builder.append(')');
			}
		} while (true);
	}

	/**
	 * Interprets the value of the column found at the given index of the current row,
	 * referenced by the result set, as boolean.
	 * @param resultSet the result set which points to the current row. 
	 * @param columnIndex the column index in the current row which is to be interpreted.
	 * @return the interpreted Xcnf style boolean value.
	 * @throws SQLException if the result set can't resolve the value
	 * @see #toUniversalBooleanValue(boolean)
	 */
	public static boolean getXcnfEncodedBooleanFrom(ResultSet resultSet, int columnIndex)
	throws SQLException {
		String value = resultSet.getString(columnIndex);
		// A SQL NULL, "0", "n" and "false" in any case read as false; any other string, including
		// "N" or "no", reads as true.
		return value != null && !("0".equals(value) || "n".equals(value) || "false".equalsIgnoreCase(value));
	}
	
	/**
	 * Creates an SQL set-term for the given iterable to be used thus.
	 * e.g.: (e0,e1, ... ,en). The optimal capacity is to start with
	 * {@code values_size * SqlTools.AVG_SET_VALUE_SIZE + 2}.
	 * 
	 * @param <T> the type of each item which is part of the set
	 * @param values the iterable of values which are to be part of the set term
	 * @return a string representation of the SQL set
	 * @see #appendSqlSet(StringBuilder, Iterator)
	 * @see #toSqlSet(Iterator)
	 */
	public static <T> String toSqlSet(Iterable<T> values) {
		return appendSqlSet(new StringBuilder(), values.iterator()).toString();
	}

	/**
	 * Creates an SQL set-term for the given iterator to be used thus,
	 * for .e.g (e0,e1, ... ,en). The optimal capacity is to start with
	 * {@code values_size * SqlTools.AVG_SET_VALUE_SIZE + 2}.
	 * 
	 * @param <T> the type of each item which is part of the set
	 * @param values the iterator of items which are to be part of the set term
	 * @return a string representation of the SQL set
	 * @see #appendSqlSet(StringBuilder, Iterator)
	 * @see #toSqlSet(Iterable)
	 */
	public static <T> String toSqlSet(Iterator<T> values) {
		return appendSqlSet(new StringBuilder(), values).toString();
	}

	
	/**
	 * Appends an SQL set-term for the given iterator to the given buffer to be used thus,
	 * for .e.g (e0,e1, ... ,en). The optimal capacity is to start with
	 * {@code values_size * SqlTools.AVG_SET_VALUE_SIZE + 2}.
	 * 
	 * @param <T> the type of each item which is part of the set
	 * @param appendable the buffer to which the set is to be appended
	 * @param values the iterator of items which are to be part of the set term
	 * @return the given string builder
	 * @see #appendSqlSet(StringBuilder, Iterator)
	 * @see #toSqlSet(Iterator)
	 */
	public static <T> StringBuilder appendSqlSet(StringBuilder appendable, Iterator<T> values) {
		// Items are joined by toString without quoting; an empty iterator yields "()".
		return Joiner.on(',').appendTo(appendable.append('('), values).append(')');
	}
	
	/**
	 * Appends an SQL AND term to the given buffer. 
	 * 
	 * @param builder the buffer to which the AND is to be appended.
	 * @return the same buffer
	 */
	public static StringBuilder appendSqlAnd(StringBuilder builder) {
		return appendSqlAnd(builder, false);
	}

	/**
	 * Appends an SQL AND term to the given buffer if and only if
	 * the buffer is not empty. 
	 * 
	 * @param builder the buffer to which the AND is to be appended.
	 * @return the same buffer
	 */
	public static StringBuilder appendSqlAndIfNotEmpty(StringBuilder builder) {
		return appendSqlAnd(builder, true);
	}
	/**
	 * Appends an SQL AND term to the given buffer if and only if the condition
	 * <code>! (conditional && buffer is empty)</code> is met.
	 * 
	 * @param builder the buffer to which the AND is to be appended.
	 * @param conditional the condition
	 * @return the same buffer
	 */
	public static StringBuilder appendSqlAnd(StringBuilder builder, boolean conditional) {
		// With conditional set, an empty buffer is left alone so that a clause never starts with
		// AND.
		return conditional && builder.length() == 0
				? builder 
				: builder.append(AND);
	}

	/**
	 * Appends an SQL INTERSECT term to the given buffer if and only if
	 * the buffer is not empty. 
	 * 
	 * @param builder the buffer to which the intersect is to be appended.
	 * @return the same buffer
	 */
	@SuppressWarnings("null")
	public static StringBuilder appendSqlIntersectIfNotEmpty(StringBuilder builder) {
		return appendSqlIntersectConditionally(builder, buffer -> buffer.length() > 0);
	}

	/**
	 * Appends an SQL INTERSECT term to the given buffer if and only if the given
	 * condition holds for the buffer.
	 * 
	 * @param appendable the buffer to which the intersect is to be appended.
	 * @param conditional the condition
	 * @return the same buffer
	 */
	public static StringBuilder appendSqlIntersectConditionally(StringBuilder appendable, Predicate<StringBuilder> conditional) {
		if (conditional.test(appendable)) {
			appendable.append(INTERSECT);
		}
		return appendable;
	}

	/**
	 * Converts the given date into the xcnf base format 'dd-MM-yyyy HH:mm:ss'
	 * and wraps the date with an SQL function 'to_date( DATE , \'dd-mm-yyyy hh24:mi:ss\')'
	 * to transform it at the database server.
	 * 
	 * @param date the date parameter to convert
	 * @return string representation in SQL format
	 */
	public static String toSQLDate(Date date){
		// Uses the JVM default time zone, so the same Date can render differently on machines in
		// different zones. Note that Java "MM"/"mm" (month/minute) correspond to "mm"/"mi" on the
		// SQL side.
		return "to_date('"+date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"))+
		"','dd-mm-yyyy hh24:mi:ss')";
	}

	/**
	 * Wraps the string representation, the {@link String#valueOf(Object)} method is applied on,
	 * of the given object with <code>'</code>, for .e.g 'value'. Embedded quotes are doubled.
	 * 
	 * @param value the string parameter to wrap as SQL String value
	 * @return string representation of the given object in SQL String notation.
	 */
	public static <T> String toSQLString(T value){
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}
	
	/**
	 * Interprets the given Boolean and returns the universal integer representation
	 * interpretation.
	 * The rules are: {@code null} value, equal to {@code null}, TRUE to 1, FALSE to 0.
	 *  
	 * @param value the Boolean to convert
	 * @return numerical representation of the given boolean, or {@code null}
	 * @see #toUniversalBooleanValue(boolean)
	 */
	public static Integer toUniversalBooleanValue(Boolean value) {
		return value == null ? null : toUniversalBooleanValue(value.booleanValue());
	}
	
	/**
	 * Interprets the given primitive as xcnf boolean attribute value.
	 * The rules are: TRUE to 1 and FALSE to 0.
	 * 
	 * @param value the boolean value to convert
	 * @return numerical representation of the given boolean
	 * @see #getXcnfEncodedBooleanFrom(ResultSet, int)
	 */
	public static Integer toUniversalBooleanValue(boolean value){
		return value ? Integer.valueOf(1) : Integer.valueOf(0);
	}

	/**
	 * Interprets the given primitive boolean (reference) as char-typed xcnf boolean attribute value.
	 * The rules are: TRUE to 1 and FALSE to 0, {@code null} to {@code null}.
	 * 
	 * @param value the boolean value to convert
	 * @return numerical representation of the given boolean in char-type, or {@code null}
	 * @see #getXcnfEncodedBooleanFrom(ResultSet, int)
	 */
	public static String toUniversalCharTypedBooleanValue(Boolean value){
		if (value == null) {
			return null;
		}
		return value ? String.valueOf(1) : String.valueOf(0);
	}

}
