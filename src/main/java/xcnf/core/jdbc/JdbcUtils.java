package xcnf.core.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helpers for reading result sets.
 */
public final class JdbcUtils {

	private JdbcUtils() {
	}

	/**
	 * @return the int value of the column, or {@code defaultValue} if it is SQL NULL
	 */
	public static int getInt(final ResultSet resultSet, final int defaultValue, final int columnIndex) throws SQLException {
		final int value = resultSet.getInt(columnIndex);
		// getInt returns 0 for SQL NULL, so wasNull is needed to tell NULL apart from 0.
		return resultSet.wasNull() ? defaultValue : value;
	}
}
