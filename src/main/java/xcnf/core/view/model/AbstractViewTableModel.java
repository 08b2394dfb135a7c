/*
 * A Swing table model base that adds a cached column-name lookup, view-model listener handling and
 * grouped event helpers. The name-to-index cache is filled lazily by a loader that scans the
 * column names. A handler registered in the constructor clears the cache on every structure
 * change. View-model listeners live in the same listener list as table listeners, keyed by their
 * class. Cloning swaps in a fresh cache, listener list and handler so the copy shares neither with
 * the original.
 */
package xcnf.core.view.model;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.TableModelEvents;
import xcnf.core.view.model.event.ViewModelListener;

public abstract class AbstractViewTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 1L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractViewTableModel.class);
	
	/**
	 * Marks a row-map entry that points at no row.
	 */
	private static final int DEFAULLT_ROW_MAP_VALUE = -1;

	private final class StructuredChangeHandler implements TableModelListener {
		@Override
		public void tableChanged(TableModelEvent event) {
			// Only structure changes clear the cache; data or row events keep the known
			// name-to-index pairs.
			if (TableModelEvents.isStructureChangeEvent(event)) {
				AbstractViewTableModel.this.columnNameToIndexCache.invalidateAll();
			}
		}
	}
	
	static final class ColumnIndexCacheLoader extends CacheLoader<String, OptionalInt> {
		private final TableModel tableModel;
		
		public ColumnIndexCacheLoader(TableModel tableModel) {
			this.tableModel = tableModel;
		}
		
		/**
		 * Linear scan where the first matching name wins if names repeat; a miss yields an empty
		 * result, and that result is cached too.
		 */
		@Override
		public OptionalInt load(String columnName) {
			int columnCount = tableModel.getColumnCount();
			for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
				String columnNameAtColumnIndex = tableModel.getColumnName(columnIndex);
				if (columnNameAtColumnIndex.equals(columnName))
					return OptionalInt.of(columnIndex);
			}
			return OptionalInt.empty();
		}
	}
	
	/**
	 * Each looked-up name, including misses, is remembered until a structure change invalidates
	 * the whole cache.
	 */
	private LoadingCache<String, OptionalInt> columnNameToIndexCache = CacheBuilder.newBuilder().build(new ColumnIndexCacheLoader(this));
	
	/**
	 * We need to register listener to be able to recognize structure changed events and therefor
	 * refresh the column name cache.
	 */
	protected AbstractViewTableModel() {
		addTableModelListener(new StructuredChangeHandler());
	}

	@Override
	protected AbstractViewTableModel clone() throws CloneNotSupportedException {
		// The shallow super.clone would leave the copy with the original's cache (whose loader
		// reads the original) and the original's listeners; both are replaced, so no listeners
		// carry over to the clone.
		AbstractViewTableModel clone = (AbstractViewTableModel) super.clone();
		clone.columnNameToIndexCache = CacheBuilder.newBuilder().build(new ColumnIndexCacheLoader(clone));
		clone.listenerList = new EventListenerList();
		clone.addTableModelListener(clone.new StructuredChangeHandler());
		return clone;
	}

	@Override
	public int findColumn(String columnName) {
		// Returns -1 for an unknown name, the same convention as AbstractTableModel.findColumn.
		return columnNameToIndexCache.getUnchecked(columnName).orElse(-1);
	}

	public final void removeAllListeners() {
		for (ViewModelListener viewModelListener : getListeners(ViewModelListener.class))
			removeViewModelListener(viewModelListener);
		
		// The structure handler is kept so the column cache still gets invalidated after the
		// cleanup.
		for (TableModelListener tableModelListener : getTableModelListeners())
			if (!(tableModelListener instanceof StructuredChangeHandler))
				removeTableModelListener(tableModelListener);
		
		LOGGER.debug("Removed all view and table model listeners.");
	}
	
	@Override
	public final void addTableModelListener(TableModelListener listenerToAdd) {
		LOGGER.trace("About to add table model listener: {}", listenerToAdd);
		
		super.addTableModelListener(listenerToAdd);
	}
	
	@Override
	public final void removeTableModelListener(TableModelListener listenerToRemove) {
		LOGGER.trace("About to remove table model listener: {}", listenerToRemove);
		
		super.removeTableModelListener(listenerToRemove);
	}

	public final void addViewModelListener(ViewModelListener listenerToAdd) {
		LOGGER.trace("About to add view model listener: {}", listenerToAdd);
		
		// Stored under the ViewModelListener class key, beside the table listeners in the same
		// list.
		listenerList.add(ViewModelListener.class, listenerToAdd);
	}
	
	public final void removeViewModelListener(ViewModelListener listenerToRemove) {
		LOGGER.trace("About to remove view model listener: {}", listenerToRemove);
		
		listenerList.remove(ViewModelListener.class, listenerToRemove);
	}

	protected final void fireViewModelCleared() {
		// Table listeners get a full data-changed event before the view-model listeners hear of
		// the clear.
		fireTableDataChanged();
		Object[] listeners = listenerList.getListenerList();
		// The list alternates class and listener, so stepping back by 2 visits each pair, and
		// listeners added last are notified first; each listener gets its own event object.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ViewModelListener.class) {
				ViewModelEvent event = new ViewModelEvent(this);
				ViewModelListener lis = (ViewModelListener)listeners[i + 1];
				lis.viewModelCleared(event);
			}
		}
	}
	
	protected final void fireViewModelRefreshStarted() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ViewModelListener.class) {
				ViewModelEvent event = new ViewModelEvent(this);
				ViewModelListener lis = (ViewModelListener)listeners[i + 1];
				lis.viewModelRefreshStarted(event);
			}
		}
	}
	
	protected final void fireViewModelRefreshEnded() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ViewModelListener.class) {
				ViewModelEvent event = new ViewModelEvent(this);
				ViewModelListener lis = (ViewModelListener)listeners[i + 1];
				lis.viewModelRefreshEnded(event);
			}
		}
	}
	
	protected final void fireViewModelLoaded() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ViewModelListener.class) {
				ViewModelEvent event = new ViewModelEvent(this);
				ViewModelListener lis = (ViewModelListener)listeners[i + 1];
				lis.viewModelLoaded(event);
			}
		}
	}
	
	/**
	 * @param modifiedRows to be updated
	 */
	protected final void fireTableDataUpdated(int[] modifiedRows) {
		// For rows {3, 7} in a 10-row table this fires rows 3 to 7 updated; an empty array gives
		// fromRow -1, and an index past the end fails the bound check, so both fall back to a full
		// data change.
		int fromRow = IntStream.of(modifiedRows).min().orElse(-1), toRow = IntStream.of(modifiedRows).max().orElse(getRowCount());
		if (fromRow >= 0 && toRow < getRowCount())
			fireTableRowsUpdated(fromRow, toRow);
		else
			fireTableDataChanged();
	}
	
	/**
	 * @return a row map of the given size filled with {@code -1}
	 */
	protected static int[] createEmptyRowMap(int rowCount) {
		int[] newRowMap = new int[rowCount];
		// Every entry starts as -1, meaning no row is mapped yet.
		Arrays.fill(newRowMap, DEFAULLT_ROW_MAP_VALUE);
		return newRowMap;
	}
	
}
