package xcnf.core.view.export.renderer;

import java.awt.Color;
import java.util.Objects;

import xcnf.core.view.model.SequentialViewModel;

/**
 * Renders the value as its string, with no colours, format or alignment of its own; subclasses
 * override what they change.
 */
public class PlainExportRenderer implements ExportRenderer {

	@Override
	public void setConfigurationString(String configurationString) {
		// nothing to configure
	}

	@Override
	public boolean isNumber() {
		// Returns false, so values are never written as numeric cells.
		return false;
	}

	@Override
	public int getAlignment(SequentialViewModel model, Object value, int column) {
		// -1 keeps the alignment already set.
		return -1;
	}

	@Override
	public String getDataFormat(SequentialViewModel model, Object value, int column, boolean xlsx) {
		// null asks for the default format.
		return null;
	}

	@Override
	public Color getBackground(SequentialViewModel model, Object value, int column) {
		return null;
	}

	@Override
	public Color getForeground(SequentialViewModel model, Object value, int column) {
		return null;
	}

	@Override
	public String renderString(SequentialViewModel model, Object value, int column) {
		// null becomes an empty string.
		return Objects.toString(value, "");
	}
}
