package xcnf.core.view.export;

import java.awt.Component;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XcnfDefaultRenderer;
import xcnf.core.view.table.DataModel;

/**
 * Renders the cells of a cross table: a {@link CrossValue} is shown by its final value, through
 * the renderer the value brings, else the column's own renderer, else the default renderer.
 */
public final class CrossRenderer extends XcnfDefaultRenderer {

	private final CellRenderer columnRenderer;

	public CrossRenderer() {
		this(null);
	}

	public CrossRenderer(final CellRenderer columnRenderer) {
		super();
		this.columnRenderer = columnRenderer;
	}

	@Override
	public CellRenderer makeClone() {
		// The wrapped column renderer is cloned along with this one. A missing one stays null.
		return new CrossRenderer(columnRenderer == null ? null : columnRenderer.makeClone());
	}

	@Override
	public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int column) {
		Object plainValue = value;
		CellRenderer renderer = columnRenderer;
		// Only a CrossValue is unwrapped, via getValue(true). Other values are rendered as given.
		if (value instanceof CrossValue crossValue) {
			plainValue = crossValue.getValue(true);
			if (crossValue.getRenderer() != null) {
				renderer = crossValue.getRenderer();
			}
		}
		// A renderer brought by the value replaces the column renderer for this cell only.
		return renderer != null
				? renderer.getModelCellRendererComponent(model, plainValue, row, column)
				: super.getModelCellRendererComponent(model, plainValue, row, column);
	}
}
