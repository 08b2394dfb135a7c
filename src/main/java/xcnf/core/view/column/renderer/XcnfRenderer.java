package xcnf.core.view.column.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.table.DataModel;

/**
 * Default renderer of a view table: renders each cell with the renderer of its column and colours
 * it (table colour or styler of the column, switch colour, not-null colour, selection).
 */
public class XcnfRenderer implements TableCellRenderer {

	/** Marks "no colour of its own": the cell gets the table's background. */
	public static final Color NONE_COLOR = new Color(255, 255, 255);

	/** Background of the rows of every other group of a switch column. */
	public static final Color SWITCH_COLOR = new Color(225, 235, 245);

	private transient ViewContext viewContext;

	/**
	 * Used for columns without a renderer and for null values that the column renderer does not
	 * render.
	 */
	private final XcnfDefaultRenderer fallbackRenderer = new XcnfDefaultRenderer();

	private boolean switchRendering;

	private int switchSize;

	public XcnfRenderer() {
		// Groups are shown by background, with a marker width of 1 kept for when switch rendering
		// is turned on.
		this(false, 1);
	}

	/**
	 * @param switchRendering whether a group change is marked by a line instead of the background
	 * @param switchSize width of that line
	 */
	public XcnfRenderer(final boolean switchRendering, final int switchSize) {
		this.switchRendering = switchRendering;
		this.switchSize = switchSize;
	}

	public final void setSwitchRendering(final boolean switchRendering, final int switchSize) {
		this.switchRendering = switchRendering;
		this.switchSize = switchSize;
	}

	/**
	 * @return width of the switch marker line, 0 without switch rendering
	 */
	public final int getSwitchSize() {
		// 0 whenever switch rendering is off, whatever size was set.
		return switchRendering ? switchSize : 0;
	}

	public final ViewContext getViewContext() {
		return viewContext;
	}

	public final void setViewContext(final ViewContext viewContext) {
		this.viewContext = viewContext;
	}

	/** No parameters by default. */
	public void setParams(final String params) {
		// no parameters
	}

	/**
	 * @return the renderer of the column, or a plain text renderer
	 */
	protected CellRenderer getCellRenderer(final DataModel model, final Object value, final int column) {
		final EditDesc editDesc = model.getEditDesc(column);
		final CellRenderer renderer = editDesc == null ? null : editDesc.getRenderer();
		// Example: a null value in a column whose renderer returns false from renderNull shows as
		// empty plain text.
		return renderer == null || (value == null && !renderer.renderNull()) ? fallbackRenderer : renderer;
	}

	/**
	 * Renders a cell in model coordinates with the colours it has in the table when not selected.
	 */
	public Component getColouredComponent(final DataModel model, final Object value, final int row, final int column) {
		final CellRenderer renderer = getCellRenderer(model, value, column);
		// Only editable not-null cells are marked, and only while empty unless the settings always
		// show the colour.
		final boolean required = (value == null || XCNFSettings.getInstance().alwaysShowNotNullColor())
				&& model.isCellEditable(row, column) && model.isNotNull(row, column);
		Color background = model.getTableColor(row, column);
		boolean switchMarker = false;
		// Color equality compares RGB and alpha, so any table colour with these values counts as
		// the group colour. With switch rendering, it becomes a top line instead of the
		// background.
		if (switchRendering && SWITCH_COLOR.equals(background)) {
			switchMarker = true;
			background = NONE_COLOR;
		}
		// The not-null colour outranks both the table colour and the group colour.
		if (required) {
			background = XCNFSettings.getInstance().getNotNullColor();
		} else if (background == null) {
			background = NONE_COLOR;
		}
		final Color foreground = model.getForegroundColor(row, column).orElse(Color.BLACK);
		// preset the colours, so that renderers colouring on their own keep their colours
		if (renderer instanceof XcnfDefaultRenderer defaultRenderer) {
			defaultRenderer.getLabel().setBackground(background);
			defaultRenderer.getLabel().setForeground(foreground);
			// Renderers that align on their own, like CenterRenderer, do so later in their render
			// call and win.
			defaultRenderer.getLabel().setHorizontalAlignment(model.getAlignment(column));
		}
		final Component component = renderer == fallbackRenderer
				? fallbackRenderer.getComponent(value)
				: renderer.getModelCellRendererComponent(model, value, row, column);
		// Other renderers get the colours after rendering, which overrides any colours they set
		// themselves.
		if (!(renderer instanceof XcnfDefaultRenderer)) {
			component.setBackground(background);
			component.setForeground(foreground);
			if (component instanceof JLabel label) {
				label.setHorizontalAlignment(model.getAlignment(column));
			}
		}
		if (component instanceof JComponent jComponent) {
			// The border is set on every call because the component is reused for other cells.
			// Null removes an earlier marker line.
			jComponent.setOpaque(true);
			jComponent.setBorder(switchMarker
					? BorderFactory.createMatteBorder(switchSize, 0, 0, 0, SWITCH_COLOR.darker())
					: null);
		}
		return component;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		final DataModel model = (DataModel) table.getModel();
		// Rendering works in model coordinates.
		final Component component = getColouredComponent(model, value, table.convertRowIndexToModel(row),
				table.convertColumnIndexToModel(column));
		// Selection overrides every cell colour, including the not-null colour and marks such as
		// DiffRenderer's.
		if (isSelected) {
			component.setBackground(table.getSelectionBackground());
			component.setForeground(table.getSelectionForeground());
		}
		if (hasFocus && component instanceof JComponent jComponent) {
			// The focus border replaces the group marker line.
			jComponent.setBorder(BorderFactory.createLineBorder(table.getSelectionBackground().darker()));
		}
		return component;
	}
}
