package xcnf.core.view.column.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

import xcnf.core.view.column.editor.ColorEditor;
import xcnf.core.view.table.DataModel;

/**
 * Renders a colour code (e.g. {@code #ff0000} or {@code 255,0,0}) as a cell of that colour.
 */
public final class ColorRenderer extends XColourRenderer {

	public ColorRenderer() {
		super();
	}

	private ColorRenderer(final ColorRenderer orig) {
		super(orig);
	}

	@Override
	public CellRenderer makeClone() {
		return new ColorRenderer(this);
	}

	@Override
	public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int column) {
		final JLabel label = (JLabel) super.getModelCellRendererComponent(model, value, row, column);
		// When the value is null or gives no colour, the label is returned with the colours it
		// already has.
		final Color color = value == null ? null : ColorEditor.decodeColor(value.toString());
		if (color != null) {
			// Weighted brightness from 0 to 255. Pure red gives 255*299/1000 = 76, below 128, so
			// the text is white. Yellow gives 225, so the text is black.
			label.setBackground(color);
			// readable text on dark and light colours
			label.setForeground((color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 < 128
					? Color.WHITE : Color.BLACK);
		}
		return label;
	}
}
