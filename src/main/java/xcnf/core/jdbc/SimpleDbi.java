package xcnf.core.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The Dbi reading the whole result of a query at once.
 */
public final class SimpleDbi extends AbstractDbi {

	/** Rows fetched per round trip at first, so the first rows show quickly. */
	private static final int FIRST_FETCH_SIZE = 100;

	/** Rows fetched per round trip once the result proves large. */
	private static final int LARGE_FETCH_SIZE = 1000;

	public SimpleDbi(final boolean uninterruptible) {
		super(uninterruptible);
	}

	/**
	 * Raises the fetch size once the first rows are read.
	 */
	@Override
	protected void setFetchSize(final ResultSet resultSet, final int rowCount) throws SQLException {
		// The row count is 0 before the first row is read.
		if (rowCount == 0) {
			resultSet.setFetchSize(FIRST_FETCH_SIZE);
		} else if (rowCount == FIRST_FETCH_SIZE) {
			resultSet.setFetchSize(LARGE_FETCH_SIZE);
		}
	}
}
