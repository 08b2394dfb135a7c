/*
 * Holds a fixed table of rows and column descriptors given at construction and copies them into a
 * new filter model each time load runs. The constructors all chain to the four-argument one; the
 * form that takes only data adds an integer KEY column and a text VALUE column. load builds the
 * model, runs preInit, setColumnDesc, init with the row count and configure, and then writes every
 * cell. The name falls back to the class name when none was given.
 */
package xcnf.core.keylist;

import java.util.Objects;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.filter.SimpleFilterModel;

/**
 * Buildin-Keyliste, hardcoded.
 *
 * @param <K>
 *         Key-Type
 * @param <V>
 *         Value-Type
 */
public non-sealed class BuildinKeylist<K, V> extends AbstractKeylist<K, V> {

	// Row-major table. load reads as many entries per row as there are column descriptors, so
	// extra entries in a row are ignored.
	protected Object[][] keylistData;
	protected AbstractColumnDesc[] keylistColumnDescs;

	protected BuildinKeylist(final ViewContext context, final Object[][] keylistData, final AbstractColumnDesc[] keylistColumnDescs) {
		this(context, null, keylistData, keylistColumnDescs);
	}

	// Uses the default columns KEY (integer) and VALUE (text), so each data row needs at least two
	// entries.
	public BuildinKeylist(final ViewContext context, String name, final Object[][] data) {
		this(context, name, data, new AbstractColumnDesc[] { new ColumnDescInteger("KEY"), new ColumnDescString("VALUE") });
	}

	protected BuildinKeylist(final ViewContext context, String name, final Object[][] keylistData, final AbstractColumnDesc[] keylistColumnDescs) {
		super(context, name);
		this.keylistData = keylistData;
		this.keylistColumnDescs = keylistColumnDescs;
	}

	@Override
	public final String getKeylistName() {
		// The two-argument protected constructor passes a null name, so such lists are named after
		// their runtime class.
		return Objects.requireNonNullElseGet(super.getKeylistName(), () -> getClass().getName());
	}

	@Override
	public final void load() {
		// A new model is built on each call, so a second load replaces the earlier contents
		// instead of appending to them.
		keylistDataModel = new SimpleFilterModel(new SimpleViewModel(getViewContext()));

		final int rows = keylistData.length;
		final int columns = keylistColumnDescs.length;

		keylistDataModel.preInit();
		keylistDataModel.setColumnDesc(keylistColumnDescs);
		// The model is sized from keylistData.length before the loop below writes into its rows.
		keylistDataModel.init(rows);
		keylistDataModel.configure();
		for (int i = 0; i < rows; i++) {
			for (int k = 0; k < columns; k++) {
				// Cell (i, k) comes from keylistData[i][k]; a row shorter than the column count
				// throws ArrayIndexOutOfBoundsException.
				keylistDataModel.setValueAt(keylistData[i][k], i, k);
			}
		}
	}
}
