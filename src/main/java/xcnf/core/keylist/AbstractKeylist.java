package xcnf.core.keylist;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;

/**
 * A base for key list implementation which are backed with a particular {@link ViewModel}.
 * 
 */
abstract sealed class AbstractKeylist<K, V> implements Keylist<K, V> permits BuildinKeylist, ExternalKeylist {
	
	/**
	 * Base class for key lists. It lazily loads a FilterModel and caches key-to-row and
	 * value-to-key maps; all mutable state is guarded by the instance's monitor.
	 */
	private final static Logger logger = LoggerFactory.getLogger(AbstractKeylist.class);
	
	private final String keylistName;
	protected final String whereTerm;
	/**
	 * Read outside the lock in init as a fast path; since it is not volatile, another thread may
	 * miss the update and then fall back to the synchronized re-check.
	 */
	private boolean initialized;
	private boolean myReload;
	private boolean myStaticReload;
	private final ViewContext context;
	protected FilterModel keylistDataModel;
	
	/**
	 * The valueMap is an unmodifiableView based map which is used for reverse engineering
	 * of a key by a given value.
	 */
	private final Map<String, K> valueMap = new HashMap<>();
	private final Map<String, K> readOnlyValueMap = Collections.unmodifiableMap(valueMap);
	
	/**
	 * The rowMap is an unmodifiableView based map which is used for speeding up the {@link #getRow(Object)} method.
	 * {@code containsKey}, {@code getRow}, {@code getValue(Object)} and {@code getModel} fill this
	 * base map. The reload method must reset this map.
	 */
	private final Map<K, Integer> rowMap = new HashMap<>();
	private final Map<K, Integer> readOnylRowMap = Collections.unmodifiableMap(rowMap);
	
	/** The index of the key column of the key table model. */
	protected int keyIndex;
	/** The default index of the value column of the key table model. */
	protected int valueIndex = 1;
	/** The index of the valid column of the key table model. */
	protected int validIndex = -1;
	
	/**
	 * Set once by init; the getters read them without locking, so they are null before init has
	 * run.
	 */
	private AbstractSelector validSelector;
	private AbstractSelector valueSelector;

	/**
	 * Creates a new key list instance.
	 * 
	 * @param context the view context
	 * @param listName the name of the key list
	 */
	protected AbstractKeylist(ViewContext context, String listName) {
		this(context, listName, null);
	}
	
	/**
	 * Creates a new key list instance.
	 * 
	 * @param context the view context
	 * @param listName the name of the list
	 * @param whereCondition the xcnf proprietary SQL WHERE term which is used to define the key list data model
	 */
	protected AbstractKeylist(
			ViewContext context,
			String listName,
			String whereCondition) {
		keylistName = listName;
		whereTerm = whereCondition;
		this.context = context;
	}
	
	@Override
	public String getKeylistName(){
		return keylistName;
	}

	
	@Override
	public final void setReload(boolean bool) {
		synchronized (this) {
			myReload = bool;
		}
	}
	
	@Override
	public final void setStaticReload(boolean bool) {
		synchronized (this) {
			myStaticReload = bool;
		}
	}

	@Override
	public boolean mustReload() {
		synchronized (this) {
			return myReload || myStaticReload;
		}
	}

	@Override
	public final int getValueIndex() {
		synchronized (this) {
			return valueIndex;	
		}
	}

	@Override
	public final int getKeyIndex() {
		synchronized (this) {
			return keyIndex;
		}
	}

	@Override
	public final int getValidIndex() {
		synchronized (this) {
			return validIndex;
		}
	}
	
	@Override
	public final AbstractSelector getValueSelector(){
		return valueSelector;
	}
	
	@Override
	public final AbstractSelector getValidSelector() {
		return validSelector;
	}

	@Override
	public final ViewModel getBaseModel() {
		return getModel().getBaseModel();
	}

	@Override
	public final FilterModel getModel() {
		loadDataModelAndFillRowMap();
		return keylistDataModel;
	}
	
	private final Map<K, Integer> getRowMap() {
		loadDataModelAndFillRowMap();
		return readOnylRowMap;
	}
	
	private void loadDataModelAndFillRowMap() {
		synchronized (this) {
			init();
			// An empty map is treated as "not yet filled", so a list with no keyed rows is
			// rescanned on every access.
			if (rowMap.isEmpty()) {
				doFillRowMap(keylistDataModel.getBaseModel());
			} 
		}
	}
	
	@Override
	public final void init() {
		// Unsynchronized first check; the second check inside the lock guarantees load runs once
		// per successful init. If load throws, initialized stays false and the next call retries.
		if (initialized) {
			return;
		}
		synchronized (this) {
			if (initialized) {
				return;
			}
			load();
			addDefaultSelectors();
			initialized = true;
		}
	}

	/**
	 * Called from {@link #init()} exactly once, at first time initialization.
	 */
	protected abstract void load();
	
	private final void addDefaultSelectors(){
		// load must have set keylistDataModel and the column indexes by now, or this line fails.
		valueSelector = keylistDataModel.addSelector(valueIndex, 1);
		// -1 means the list has no valid column, so no validity filter is applied.
		if (validIndex == -1){
			return; // No validFlag in list
		}
		
		validSelector = keylistDataModel.addSelector(validIndex, 2);
		// Enabling the valid selector with TRUE and evaluating hides invalid rows from the
		// filtered model, while the maps below read the base model.
		keylistDataModel.enableSelector(validSelector, Boolean.TRUE);
		keylistDataModel.evaluate();
	}
	
	@Override
	public void reload() {
		logger.trace("reload keylist {}", this);
		try {
			synchronized (this) {
				doReload();
				// Clearing the caches after the refresh makes the next lookup rebuild them from
				// the refreshed data.
				doRehash();
			}
		} catch (IOException e) {
			throw new IllegalStateException("can't reload key list " + keylistName, e);
		}
		logger.trace("reloaded keylist {}", this);
	}
	
	protected void doReload() throws IOException {
		keylistDataModel.refresh();
	}

	@Override
	public final void rehash() {
		synchronized (this) {
			doRehash();
		}
	}
	
	private final void doRehash() {
		rowMap.clear();
		valueMap.clear();
	}
	
	@Override
	public final V getValue(Object key) {
		synchronized (this) {
			if (key == null) {
				return null;
			}
			Integer row = getRowMap().get(key);
			// The row is an index into the base model, not the filtered model, so keys of invalid
			// rows still resolve.
			return row != null ? (V) keylistDataModel.getBaseModel().getValueAt(row, valueIndex) : null;
		}
	}
	
	@Override
	public final boolean containsKey(Object key) {
		synchronized (this) {
			return getRowMap().containsKey(key);
		}
	}
	
	@Override
	public final int getRow(Object key) {
		synchronized (this) {
			if (key != null) {
				Integer row = getRowMap().get(key);
				if (row != null) {
					return row;
				}
			}
			return -1;
		}
	}
	
	@Override
	public final K getKey(String value) {
		synchronized (this) {
			// Lookup is by the value's toString; if two rows share a value text, the later row's
			// key wins.
			return value == null ? null : getValueMap().get(value);
		}
	}

	/*
	 * Fills the internal rowMap. This method resets the {@link #myReload}
	 * attribute.
	 * 
	 * @param baseModel the base model to read the keys from
	 * @see #rowMap
	 * @see #myReload
	 * @see #doFillRowMap(ViewModel, int)
	 */
	private void doFillRowMap(ViewModel baseModel) {
		synchronized (this) {
			rowMap.clear();
			final int rows = baseModel.getRowCount();
			for (int r = 0; r < rows; r++) {
				K key = (K) baseModel.getValueAt(r, keyIndex);
				if (key != null) {
					// With duplicate keys the last row wins here, whereas the incremental variant
					// below keeps the first row.
					rowMap.put(key, r);
				}
			}
			// Clearing myReload here means a completed rebuild satisfies a pending reload request;
			// myStaticReload stays set.
			myReload = false;
		}
	}

	/**
	 * Continues to fill the internal rowMap with items, starting from
	 * <code>startRow</code>.
	 * This method iterates through the given {@code baseModel} and adds
	 * keys of records in the internal {@link #rowMap} only if not already added
	 * as key.
	 * This method resets the {@link #myReload} attribute.
	 * 
	 * @param baseModel the model which has grown
	 * @param startRow the index in the given model to start with
	 * 
	 * @see #rowMap
	 * @see #myReload
	 * @see #doFillRowMap(ViewModel)
	 */
	protected void doFillRowMap(ViewModel baseModel, int startRow) {
		synchronized (this) {
			final int rows = baseModel.getRowCount();
			for (int r = startRow; r < rows; r++) {
				K key = (K) baseModel.getValueAt(r, keyIndex);
				if (key != null) {
					rowMap.putIfAbsent(key, r);
				}
			}
			myReload = false;
		}
	}
	
	protected final ViewContext getViewContext() {
		return context;
	}

	@Override
	public final Map<String, K> getValueMap() {
		synchronized (this) {
			init();
			if (valueMap.isEmpty()) {
				doFillValueTable(keylistDataModel.getBaseModel());
			}
			return readOnlyValueMap;
		}
	}
	
	private void doFillValueTable(ViewModel baseModel) {
		synchronized (this) {
			final int rows = baseModel.getRowCount();
			for (int r = 0; r < rows; r++) {
				V value = (V) baseModel.getValueAt(r, valueIndex);
				if (value != null) {
					K key = (K) baseModel.getValueAt(r, keyIndex);
					if (key != null) {
						valueMap.put(value.toString(), key);
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", this.keylistName).toString();
	}

}
