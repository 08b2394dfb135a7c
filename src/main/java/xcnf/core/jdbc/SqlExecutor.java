package xcnf.core.jdbc;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SingleColumnRowMapper;

import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFDataSource;

/**
 * Runs SQL with {@code ?} parameters on the data source of a view context; inside a transaction begun on that data
 * source the statements join it.
 */
public final class SqlExecutor {

	private SqlExecutor() {
	}

	private static JdbcTemplate jdbcTemplateOf(final ViewContext ctx) {
		// A new JdbcTemplate is made per call, over the same data source.
		return new JdbcTemplate(ctx.getDataSource());
	}

	/**
	 * @return the SQLException behind {@code failure}, or a new one wrapping it
	 */
	public static SQLException translateToSQLException(final DataAccessException failure) {
		// The driver's SQLException is unwrapped so callers still see its SQL state and error
		// code.
		return failure.getMostSpecificCause() instanceof SQLException sqlException
				? sqlException
				: new SQLException(failure.getMessage(), failure);
	}

	/**
	 * Executes a statement.
	 *
	 * @return the number of rows affected
	 */
	public static int executeCmd(final ViewContext ctx, final String sql, final Object... args) throws SQLException {
		try {
			return jdbcTemplateOf(ctx).update(sql, args);
		} catch (final DataAccessException failure) {
			throw translateToSQLException(failure);
		}
	}

	/**
	 * Executes a statement in a transaction of its own, committed on success and rolled back on failure; a
	 * transaction already pending on the data source is joined and left open.
	 *
	 * @return the number of rows affected
	 */
	public static int executeCmdInTransaction(final ViewContext ctx, final String sql, final Object... args) throws SQLException {
		final XCNFDataSource dataSource = ctx.getDataSource();
		// A pending transaction is joined, and committing it is left to whoever began it.
		if (dataSource.hasTransaction()) {
			return executeCmd(ctx, sql, args);
		}
		dataSource.beginTransaction();
		try {
			final int count = executeCmd(ctx, sql, args);
			// The commit is inside the try, so a failing commit is rolled back as well.
			dataSource.commit();
			return count;
		} catch (final SQLException | RuntimeException failure) {
			dataSource.rollback();
			throw failure;
		}
	}

	/**
	 * @return the value of the single column of the single row selected
	 * @throws SQLException if no or more than one row is selected
	 */
	public static <T> T selectSingleValue(final ViewContext ctx, final String sql, final Class<T> type, final Object... args) throws SQLException {
		try {
			// Spring throws for zero or several rows, and that failure arrives here as an
			// SQLException. A NULL value is returned as null.
			return jdbcTemplateOf(ctx).queryForObject(sql, type, args);
		} catch (final DataAccessException failure) {
			throw translateToSQLException(failure);
		}
	}

	/**
	 * Like {@link #selectSingleValue}, failures thrown as {@link IllegalStateException}.
	 */
	public static <T> T selectSingleValueUnchecked(final ViewContext ctx, final String sql, final Class<T> type, final Object... args) {
		try {
			return selectSingleValue(ctx, sql, type, args);
		} catch (final SQLException failure) {
			// The SQLException is kept as the cause.
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * @return the value of the single column of the first row selected; empty if there is no row or the value is
	 *         NULL
	 */
	public static <T> Optional<T> selectOptionalValue(final ViewContext ctx, final String sql, final Class<T> type, final Object... args) throws SQLException {
		// All rows are read, and NULL rows are skipped. The result is therefore the first non-NULL
		// value, which is not always from the first row.
		return selectList(ctx, sql, type, args).stream().filter(value -> value != null).findFirst();
	}

	/**
	 * @return the values of the single column of all rows selected
	 */
	public static <T> List<T> selectList(final ViewContext ctx, final String sql, final Class<T> type, final Object... args) throws SQLException {
		try {
			// SingleColumnRowMapper fails if the query returns more than one column.
			return jdbcTemplateOf(ctx).query(sql, new SingleColumnRowMapper<>(type), args);
		} catch (final DataAccessException failure) {
			throw translateToSQLException(failure);
		}
	}

	/**
	 * @return the first {@code columnCount} values of the first row selected
	 * @throws SQLException if no row is selected
	 */
	public static Object[] selectMultipleValues(final ViewContext ctx, final String sql, final int columnCount, final Object... args) throws SQLException {
		// Every row is read, though only the first is used.
		final List<Object[]> rows = selectModelAsList(ctx, sql, columnCount, args);
		if (rows.isEmpty()) {
			throw new SQLException("no row selected: " + sql);
		}
		return rows.get(0);
	}

	/**
	 * @return the first {@code columnCount} values of each row selected
	 */
	public static List<Object[]> selectModelAsList(final ViewContext ctx, final String sql, final int columnCount, final Object... args) throws SQLException {
		try {
			return jdbcTemplateOf(ctx).query(sql, (resultSet, rowNum) -> {
				// Columns past columnCount are dropped; a count larger than the result's columns
				// makes getObject fail.
				final Object[] row = new Object[columnCount];
				for (int i = 0; i < columnCount; i++) {
					// JDBC column indexes start at 1.
					row[i] = resultSet.getObject(i + 1);
				}
				return row;
			}, args);
		} catch (final DataAccessException failure) {
			throw translateToSQLException(failure);
		}
	}
}
