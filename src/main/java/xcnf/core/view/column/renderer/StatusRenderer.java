/*
 * Shows a status value centred, with its full text as the tool tip.
 */
package xcnf.core.view.column.renderer;

import java.awt.Component;
import java.util.Objects;

import javax.swing.SwingConstants;

import xcnf.core.view.table.DataModel;

/**
 * Renders a status text centred, with the whole text as tool tip.
 */
public final class StatusRenderer extends XcnfDefaultRenderer {

	public StatusRenderer() {
		super();
	}

	private StatusRenderer(final StatusRenderer orig) {
		super(orig);
	}

	@Override
	public StatusRenderer makeClone() {
		return new StatusRenderer(this);
	}

	@Override
	public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int column) {
		// The label is shared by all cells, so the alignment is reset on every call.
		getLabel().setHorizontalAlignment(SwingConstants.CENTER);
		// Null clears the tool tip left over from the previous cell drawn with this label.
		getLabel().setToolTipText(value == null ? null : Objects.toString(value));
		return getComponent(value);
	}
}
