package xcnf.core.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * A read-only map over the rows of a view: the key column gives the keys, the value column the
 * values. Either all rows are loaded at once ({@link #loadAll()}) or each key is looked up in the
 * view when asked for; looked-up values are kept in the backing map, where one is given.
 */
public class ViewMap extends AbstractMap<Object, Object> {

	private final Map<Object, Object> store;
	private final boolean caching;
	private final ViewContext viewContext;
	private final String viewName;
	private final String whereClause;
	private final String keyColumn;
	private final String valueColumn;
	private boolean loaded;

	/**
	 * @param backingMap the map that keeps the loaded entries, or null to look up every key anew
	 */
	public ViewMap(Map<Object, Object> backingMap, ViewContext viewContext, String viewName, String whereClause,
			String keyColumn, String valueColumn) {
		this.store = backingMap != null ? backingMap : new HashMap<>();
		// Without a backing map the private map only gets entries from loadAll; get stores nothing
		// in it.
		this.caching = backingMap != null;
		this.viewContext = viewContext;
		this.viewName = viewName;
		this.whereClause = whereClause;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
	}

	/** Loads all rows of the view (within the where clause). */
	public void loadAll() {
		ViewModel model = ViewModelGenerator.generator(viewContext).viewName(viewName).where(whereClause)
				.readOnly().generateViewModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			store.put(ViewModels.getValueAt(model, row, keyColumn), ViewModels.getValueAt(model, row, valueColumn));
		}
		loaded = true;
	}

	@Override
	public boolean containsKey(Object key) {
		// get runs first, so a missing key is looked up in the view; containsKey on the store
		// still finds keys that loadAll stored with a null value.
		return get(key) != null || store.containsKey(key);
	}

	@Override
	public Object get(Object key) {
		// After loadAll the store holds every row, so a key missing from it gives null without a
		// query.
		if (loaded || store.containsKey(key)) {
			return store.get(key);
		}
		ViewModel model = ViewModelGenerator.generator(viewContext).viewName(viewName).where(whereClause)
				.andWhere(keyColumn + "=?", key).readOnly().generateViewModel();
		// If several rows share the key, the value of the first row counts; no row gives null.
		Object value = model.getRowCount() == 0 ? null : ViewModels.getValueAt(model, 0, valueColumn);
		// Null values are not kept, so an unknown key is queried again on each call.
		if (caching && value != null) {
			store.put(key, value);
		}
		return value;
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		// entrySet loads all rows, even into a map without a backing map.
		if (!loaded) {
			loadAll();
		}
		return store.entrySet();
	}
}
