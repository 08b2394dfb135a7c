/*
 * Renders boolean-like values. isTrue maps a Boolean as it is, a non-zero number to true, and
 * otherwise the text true or J, either in any case, or 1. The check box shows that for cells,
 * while the text form is ja, nein, or empty for null.
 */
package xcnf.core.view.column.renderer;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

import xcnf.core.view.table.DataModel;

/**
 * Renders a boolean as a check box; as text "ja" or "nein".
 */
public final class BooleanRenderer extends XcnfDefaultRenderer {

	private final JCheckBox checkBox = new JCheckBox();

	public BooleanRenderer() {
		super();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorderPainted(false);
		checkBox.setOpaque(true);
	}

	private BooleanRenderer(final BooleanRenderer orig) {
		// this() builds a fresh check box for the clone; only the view context is copied.
		this();
		setViewContext(orig.getViewContext());
	}

	@Override
	public BooleanRenderer makeClone() {
		return new BooleanRenderer(this);
	}

	private static boolean isTrue(final Object value) {
		return switch (value) {
			case null -> false;
			case Boolean b -> b;
			// intValue truncates, so 0.5 counts as false and 2 as true.
			case Number n -> n.intValue() != 0;
			default -> "true".equalsIgnoreCase(value.toString()) || "J".equalsIgnoreCase(value.toString())
					|| "1".equals(value.toString());
		};
	}

	@Override
	protected String valueToText(final Object value) {
		return value == null ? "" : isTrue(value) ? "ja" : "nein";
	}

	@Override
	public String getText(final DataModel model, final Object value, final int row, final int column) {
		return valueToText(value);
	}

	@Override
	public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int column) {
		checkBox.setSelected(isTrue(value));
		// The one check box is reused for every cell, so its colours are reset from the base
		// renderer's label on each call.
		checkBox.setBackground(getLabel().getBackground());
		checkBox.setForeground(getLabel().getForeground());
		return checkBox;
	}

	@Override
	public boolean renderNull() {
		return true;
	}
}
