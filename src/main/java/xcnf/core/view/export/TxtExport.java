package xcnf.core.view.export;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Writes an export model as text: a header line, then one line per row with the values separated
 * by the separator. As CSV, values holding the separator, a quote or a line break are quoted.
 */
final class TxtExport {
	private static final int LINE_LIMIT = 1000;

	private final Writer writer;
	private final ProgressTracker tracker;
	private final String separator;
	private final boolean csv;
	private ExportModel model;
	/** With TXT_XCNF the header holds the column names instead of the headers. */
	private boolean columnNames;

	TxtExport(Writer writer, ProgressTracker tracker, String separator, boolean csv) {
		this.writer = writer;
		this.tracker = tracker;
		this.separator = separator;
		this.csv = csv;
	}

	void setParameter(ViewModel parameter) {
		// Without a TXT_XCNF parameter the header holds the headers, not the column names.
		columnNames = ViewModels.getOptionalValueAt(parameter, 0, "TXT_XCNF", Boolean.class).orElse(Boolean.FALSE);
	}

	void setModel(ExportModel model) {
		this.model = model;
	}

	void export() throws IOException {
		final int columns = model.getColumnCount();
		for (int column = 0; column < columns; column++) {
			write(column, columnNames ? model.getColumnDesc(column).getColumnName() : model.getColumnHeader(column));
		}
		writer.write(System.lineSeparator());
		tracker.info("Export-Start...");
		// Rewinding comes after the header, so the rows are read from the first one.
		model.rewind(tracker);
		int count = 0;
		while (model.hasMore()) {
			// Cancelling ends the export with an IOException, and the lines written so far stay in
			// the writer.
			if (tracker.isCancelled()) {
				throw new IOException("Cancelled");
			}
			for (int column = 0; column < columns; column++) {
				write(column, Objects.toString(model.getValueAt(column), ""));
			}
			writer.write(System.lineSeparator());
			// Reports progress every 1000 rows: at 1000, 2000 and so on.
			if (++count % LINE_LIMIT == 0) {
				tracker.info("Zeile " + count + "...");
			}
			// next comes after the row's values, since getValueAt reads the current row.
			model.next();
		}
		tracker.info("Export-Ende");
	}

	private void write(int column, String value) throws IOException {
		if (column > 0) {
			writer.write(separator);
		}
		final String text = Objects.toString(value, "");
		// A text in quotes is taken as quoted already, as the exporter quotes CSV strings.
		final boolean quote = csv && !(text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
				&& (text.contains(separator) || text.contains("\"") || text.contains("\n"));
		// Inner quotes are doubled, so a"b is written as "a""b".
		writer.write(quote ? '"' + text.replace("\"", "\"\"") + '"' : text);
	}
}
