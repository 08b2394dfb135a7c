package xcnf.core.view.column;

import java.sql.JDBCType;

/**
 * Names of JDBC type codes.
 */
final class SqlTypes {

	private SqlTypes() {
	}

	/**
	 * @return the JDBC name of the type code (e.g. {@code VARCHAR}), or the code itself if unknown
	 */
	static String typeName(final int sqlType) {
		try {
			return JDBCType.valueOf(sqlType).getName();
		} catch (final IllegalArgumentException unknown) {
			return String.valueOf(sqlType);
		}
	}
}
