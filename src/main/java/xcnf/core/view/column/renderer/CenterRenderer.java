/*
 * Shows a cell value as plain text, centred in the label it inherits.
 */
package xcnf.core.view.column.renderer;

import java.awt.Component;

import javax.swing.SwingConstants;

import xcnf.core.view.table.DataModel;

/**
 * Renders the text of the value centred.
 */
public final class CenterRenderer extends XcnfDefaultRenderer {

	public CenterRenderer() {
		super();
	}

	private CenterRenderer(final CenterRenderer orig) {
		super(orig);
	}

	@Override
	public CenterRenderer makeClone() {
		return new CenterRenderer(this);
	}

	@Override
	public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int column) {
		// Set on every call because the label is reused for each cell, and XcnfRenderer presets
		// the column's alignment before this method runs, so centring here overrides it.
		getLabel().setHorizontalAlignment(SwingConstants.CENTER);
		return getComponent(value);
	}
}
