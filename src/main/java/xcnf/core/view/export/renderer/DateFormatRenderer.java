package xcnf.core.view.export.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.model.SequentialViewModel;

/**
 * Formats dates with a locale from settings; the configuration may name a source column whose
 * value is formatted instead of the cell value. An empty date renders as an empty string.
 */
public final class DateFormatRenderer extends PlainExportRenderer {

	private DateFormat dateFormat;
	private String sourceColumn;
	private String datePattern;

	@Override
	public void setConfigurationString(String configurationString) {
		ExtendedConfigurationString config = ExtendedConfigurationString.parse(configurationString);
		datePattern = config.getConfigurationString();
		dateFormat = new SimpleDateFormat(datePattern, XCNFSettings.getInstance().getFormatLocale());
		if (!config.getColumnNames().isEmpty()) {
			sourceColumn = config.getColumnNames().get(0);
		}
	}

	@Override
	public String getDataFormat(SequentialViewModel model, Object value, int column, boolean xlsx) {
		// The raw pattern is returned as the export cell format for both xls and xlsx.
		return datePattern;
	}

	@Override
	public String renderString(SequentialViewModel model, Object value, int column) {
		if (sourceColumn == null) {
			return value == null ? "" : dateFormat.format(value);
		}
		// The column is looked up by name on each call, so a renamed column fails only at render
		// time.
		int columnIdx = model.findColumn(sourceColumn);
		if (columnIdx < 0) {
			throw new IllegalArgumentException("Spalte '" + sourceColumn + "' existiert nicht."
					+ "Renderer Konfiguration f\u00fcr Spalte '" + model.getColumnName(column) + "' ist fehlerhaft.");
		}
		// Reads the named column without a row index, so the model's current row is used.
		Object dateValue = model.getValueAt(columnIdx);
		return dateValue == null ? "" : dateFormat.format(dateValue);
	}
}
