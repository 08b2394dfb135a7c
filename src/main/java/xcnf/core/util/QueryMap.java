package xcnf.core.util;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;

/**
 * A read-only map over the result of a query: the first column gives the keys, the second the
 * values. The query runs once, by {@link #loadAll()} or at the first access.
 */
public class QueryMap extends AbstractMap<Object, Object> {

	private final ViewContext viewContext;
	private final Map<Object, Object> store;
	private final String query;
	private boolean loaded;

	/**
	 * @param backingMap the map that keeps the entries, or null for a map of its own
	 */
	public QueryMap(ViewContext viewContext, Map<Object, Object> backingMap, String query) {
		this.viewContext = viewContext;
		// A given backing map is filled in place and shared with whoever passed it.
		this.store = backingMap != null ? backingMap : new HashMap<>();
		this.query = query;
	}

	public void loadAll() {
		try {
			// Column one gives the key and column two the value; a later row with the same key
			// replaces the value of the earlier one.
			for (Object[] row : SqlExecutor.selectModelAsList(viewContext, query, 2)) {
				store.put(row[0], row[1]);
			}
		} catch (SQLException exc) {
			// On failure, loaded stays false, so the next access runs the query again; entries put
			// before the failure stay in the store.
			throw new IllegalStateException("Query of the map failed: " + query, exc);
		}
		loaded = true;
	}

	private Map<Object, Object> loaded() {
		if (!loaded) {
			loadAll();
		}
		return store;
	}

	@Override
	public boolean containsKey(Object key) {
		return loaded().containsKey(key);
	}

	@Override
	public Object get(Object key) {
		return loaded().get(key);
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		return loaded().entrySet();
	}
}
