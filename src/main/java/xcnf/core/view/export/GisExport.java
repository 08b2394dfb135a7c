/*
 * Declares how an implementation adds a view model as a layer, with the columns colRW, colHW,
 * colLabel and the key columns given by index or by name.
 */
package xcnf.core.view.export;

import java.util.stream.Stream;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Schnittstelle für den Gis Export
 */
public interface GisExport {

	void addLayer(final ViewModel export, final String typeName, final int colRW, final int colHW,
			final int colLabel, final int[] colKeyArr, final boolean zoomToExtent);

	/**
	 * Resolves every name through ViewModels.findColumn and delegates to the index variant. colKey
	 * must not be null, since Stream.of on a null array throws.
	 */
	default void addLayer(final ViewModel export, final String typeName, final String colRW, final String colHW,
			final String colLabel, final String[] colKey, final boolean zoomToExtent) {
		addLayer(export, typeName, ViewModels.findColumn(export, colRW), ViewModels.findColumn(export, colHW),
				ViewModels.findColumn(export, colLabel),
				Stream.of(colKey).mapToInt(k -> ViewModels.findColumn(export, k)).toArray(), zoomToExtent);
	}
}
