package xcnf.core.jdbc;

import java.sql.Types;

/**
 * Classifies the type codes of {@link Types}.
 */
public final class JDBCTypes {

	private JDBCTypes() {
	}

	/**
	 * @return whether the type holds whole numbers (NUMERIC and DECIMAL count, as Oracle reports integers so)
	 */
	public static boolean isExactNumeric(final int sqlType) {
		return switch (sqlType) {
			// BIT counts as an exact numeric type too.
			case Types.BIT, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL -> true;
			default -> false;
		};
	}

	/**
	 * @return whether the type holds numbers, exact or approximate
	 */
	public static boolean isNumeric(final int sqlType) {
		return isExactNumeric(sqlType) || switch (sqlType) {
			// Approximate types are checked only when the type is not exact.
			case Types.FLOAT, Types.REAL, Types.DOUBLE -> true;
			default -> false;
		};
	}
}
