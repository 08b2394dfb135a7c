/*
 * Copies the rows of an export model into the base model of a destination view model. export first
 * matches non-virtual destination columns to export columns by name and gives each a converted
 * export header as its label. It then rewinds the export model and inserts one destination row per
 * export row, with destination listeners off until it ends. Progress goes to the tracker every
 * thousand rows, and cancellation raises an IOException. In GIS mode values come from
 * retrieveGisValue, and a GisViewModel destination also takes colours and alignment.
 */
package xcnf.core.view.export;

import java.io.IOException;
import java.util.Arrays;

import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.value.ValueAdapter;
import xcnf.core.view.model.ViewModel;

final class XcnfExport {

	private final static int LIMIT = 1000;
	private final ProgressTracker tracker;
	private final ViewModel baseDstModel;

	private final ExportModel exportModel;
	private final int columnCount;
	/**
	 * -1 copies all rows. setMaxRows caps the count; 5, for example, stops after the fifth
	 * inserted row.
	 */
	private int maxRows = -1;

	public XcnfExport(final ExportModel exportModel, final ViewModel dstModel, final ProgressTracker tracker) {
		this.tracker = tracker;
		this.baseDstModel = dstModel.getBaseModel();
		this.exportModel = exportModel;
		columnCount = exportModel.getColumnCount();
	}

	private boolean isCancelled() {
		return tracker.isCancelled();
	}

	void export(final boolean gis) throws IOException {
		println("Export-Start...");

		// Maps each export column index to a destination column index. -1 marks export columns
		// without a same-named non-virtual destination, and copyRowToDstModel skips those.
		final int map[] = new int[columnCount];
		Arrays.fill(map, -1);
		try {
			// Listeners stay off during the bulk insert and are turned back on in finally,
			// including on cancellation or failure.
			baseDstModel.disableListeners(true);
			// Überschriften setzen
			final var dstColumnCount = baseDstModel.getColumnCount();
			for (var k = 0; k < dstColumnCount; ++k) {
				if (isCancelled())
					throw new IOException("Cancelled");
				final AbstractColumnDesc columnDesc = baseDstModel.getColumnDesc(k);
				if (!columnDesc.virtual) {
					var col = exportModel.findColumn(columnDesc.getColumnName());
					if (col != -1) {
						var columnLabel = this.exportModel.getColumnHeader(col);
						columnLabel = Utilities.convertLabel(columnLabel, true);
						columnDesc.columnLabel = columnLabel;
						map[col] = k;
					}
				}
			}

			// Rewinding makes copying start at the export model's first row.
			exportModel.rewind(tracker);
			copyToDstModel(gis, map);
		} finally {
			baseDstModel.disableListeners(false);
		}
		println("Export-Ende");
	}

	/**
	 * Takes the original value when the column's display flag is 1 and the shown value otherwise,
	 * then unwraps a ValueAdapter to its inner value.
	 */
	private Object retrieveGisValue(final int column) {
		var value = exportModel.getValDisplay(column) == 1
				? exportModel.getOriginalValue(column)
				: exportModel.getValueAt(column);
				if (value instanceof final ValueAdapter valueAdapter)
					value = valueAdapter.getValue();
				return value;
	}

	private void copyToDstModel(final boolean gis, final int[] map) throws IOException {
		int allCount = 0;
		int count = 0;
		while (exportModel.hasMore()) {
			if (isCancelled())
				throw new IOException("Cancelled");
			this.copyRowToDstModel(gis, map);
			++allCount;
			if (++count >= LIMIT) {
				println("Zeile " + allCount + "...");
				count = 0;
			}
			// Checked after the copy and before next(), so exactly maxRows rows are inserted.
			if (maxRows != -1 && allCount >= maxRows)
				break;
			exportModel.next();
		}
	}

	private void copyRowToDstModel(final boolean gis, final int[] map) {
		// A destination row is inserted for every export row, even when no column maps.
		final int newRow = baseDstModel.insertRow();
		for (var column = 0; column < columnCount; ++column) {
			if (map[column] == -1)
				continue;
			final Object value = gis ? retrieveGisValue(column) : exportModel.getValueAt(column);
			final AbstractColumnDesc columnDesc = baseDstModel.getColumnDesc(map[column]);
			if (!columnDesc.virtual) {
				baseDstModel.setValueAt(value, newRow, map[column]);
				if (baseDstModel instanceof final GisViewModel gisModel) {
					// The colour setters and setAlignment receive the target column index.
					gisModel.setFgColor(exportModel.getForeGround(), newRow, map[column]);
					gisModel.setTableColor(exportModel.getBackGround(), newRow, map[column]);
					final var alignment = ColumnDescs.alignToSwing(exportModel.getAlignment());
					gisModel.setAlignment(alignment, map[column]);
				}
			}
		}
	}

	private void println(final String text) {
		tracker.info(text);
	}

	final void setMaxRows(final int maxRows) {
		this.maxRows = maxRows;
	}
}
