package xcnf.core.jdbc;

/**
 * A Dbi reading the result of its query in chunks, as a sequential view model walks through it.
 */
public interface SequentialDbi extends Dbi {

	/**
	 * @param chunkSize the number of rows read per load
	 */
	void setRetrievalSize(int chunkSize);

	/**
	 * @return whether rows are left to load
	 */
	boolean hasMore();
}
