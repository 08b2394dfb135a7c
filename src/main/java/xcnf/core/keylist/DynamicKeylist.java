/*
 * Keeps the subset of another keylist whose keys occur in one column of a source view model.
 * DynamicKeylistEditor fills it once through doRebuild and then calls setListen. setListen stores
 * the original keylist, the source model and the column, and registers this list as a table
 * listener. A relevant change schedules one rebuild on the Swing event thread. The rebuild empties
 * this list and copies the matching rows from the original keylist's base model.
 */
package xcnf.core.keylist;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.FilterModel;

/**
 * Lädt Daten dynamisch basierend auf anderen Keylisten.<br>
 * Dazu wird eine Spalte (über {@code mySrcModel} und {@code mySrcIndex}) benötigt, die die Keys der Zielliste darstellt.
 * Dann wird automatisch diese Liste gefüllt.
 *
 * @param <K>
 *         Key-Type
 * @param <V>
 *         Value-Type
 */
public final class DynamicKeylist<K, V> extends ExternalKeylist<K, V> implements TableModelListener {

	private Keylist<K, V> myOriginalKl;
	private ViewModel mySrcModel;
	private int mySrcIndex;

	/**
	 * Number of events since the last rebuild. A nonzero value means a rebuild is already queued.
	 */
	private int myCount;

	DynamicKeylist(final String name, final FilterModel keylistDataModel, final String keyColumnName, final String valueColumnName, final String validColumnName) {
		super(name, keylistDataModel, keyColumnName, valueColumnName, validColumnName, null);
	}

	@Override
	protected void doReload() {
		// Nothing is fetched here. The model is only emptied so that doRebuild can refill it from
		// the original keylist.
		keylistDataModel.clear();
	}

	void setListen(final Keylist<? extends K, ? extends V> keylist,
	               final ViewModel srcModel,
	               final int srcIndex
	) {
		this.myOriginalKl = (Keylist<K, V>) keylist;
		this.mySrcModel = srcModel;
		this.mySrcIndex = srcIndex;
		// Removing first means a repeated setListen on the same model does not register this list
		// twice.
		srcModel.removeTableModelListener(this);
		srcModel.addTableModelListener(this);
	}

	@Override
	public void tableChanged(final TableModelEvent evt) {
		// A one-row event on a non-empty source that names a column other than mySrcIndex is
		// dropped. For example, an edit at row 5, column 3 while the keys are in column 1 is
		// dropped. Whole-row events (column -1), multi-row events and an empty source still lead
		// to a rebuild.
		if (evt.getSource() == mySrcModel && evt.getFirstRow() == evt.getLastRow() && mySrcModel.getRowCount() > 0 && evt.getColumn() != -1 && evt.getColumn() != mySrcIndex) {
			return;
		}
		// Coalesces a burst of events: only the first one queues a rebuild, and the runnable
		// resets the counter once it has rebuilt.
		if (myCount++ == 0) {
			SwingUtilities.invokeLater(() -> {
				rebuild();
				myCount = 0;
			});
		}
	}

	private void rebuild() {
		doRebuild(mySrcModel, mySrcIndex, this, myOriginalKl);
	}

	static <K, V> void doRebuild(final ViewModel src,
	                             final int srcColumn,
	                             final DynamicKeylist<? extends K, ? extends V> dynamicKeylist,
	                             final Keylist<? extends K, ? extends V> keylist
	) {
		dynamicKeylist.reload();
		final ViewModel dynamicKlBaseModel = dynamicKeylist.getBaseModel();
		final ViewModel klBaseModel = keylist.getBaseModel();
		final int rows = src.getRowCount();
		for (int i = 0; i < rows; i++) {
			final Object key = src.getValueAt(i, srcColumn);
			if (key == null) {
				continue;
			}

			final int klRow = keylist.getRow(key);
			// Skips keys that are unknown to the original keylist and keys already copied. For
			// example, source keys 4, 4, 7 with 7 unknown give a single row for 4.
			if (klRow == -1 || dynamicKeylist.getRow(key) != -1) {
				continue;
			}

			final int newRow = dynamicKlBaseModel.insertRow();
			copy(klBaseModel, klRow, dynamicKlBaseModel, newRow);
			dynamicKeylist.doFillRowMap(dynamicKlBaseModel, newRow);
		}
		dynamicKeylist.getModel().remap(true);
	}

	/**
	 * Copies by position over src's column count, so dst needs at least that many columns in the
	 * same order.
	 */
	private static void copy(final ViewModel src, final int srcRow, final ViewModel dst, final int dstRow) {
		int columns = src.getColumnCount();

		for (int k = 0; k < columns; k++) {
			final Object value = src.getValueAt(srcRow, k);
			dst.setValueAt(value, dstRow, k);
		}
	}

}
