package xcnf.core.view.export.renderer;

import java.awt.Color;

import xcnf.core.view.model.SequentialViewModel;

/**
 * Renders the value of an export column; configured per column as "className [configuration]".
 */
public interface ExportRenderer {

	/**
	 * Takes the text after the class name in the column configuration.
	 */
	void setConfigurationString(String configurationString);

	/**
	 * True if the rendered strings are numbers that may be written as numeric cells.
	 */
	boolean isNumber();

	/**
	 * The export alignment of the value, or -1 to keep the alignment already set.
	 */
	int getAlignment(SequentialViewModel model, Object value, int column);

	/**
	 * The cell format (e.g. a date pattern) or null for the default.
	 */
	String getDataFormat(SequentialViewModel model, Object value, int column, boolean xlsx);

	Color getBackground(SequentialViewModel model, Object value, int column);

	Color getForeground(SequentialViewModel model, Object value, int column);

	/**
	 * The text written for the value.
	 */
	String renderString(SequentialViewModel model, Object value, int column);
}
