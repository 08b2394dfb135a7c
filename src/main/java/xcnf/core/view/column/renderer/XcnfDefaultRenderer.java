/*
 * Renders a value as label text for tables, and as plain text through getText. Subclasses usually
 * override only valueToText, which getComponent writes into a single label reused for every cell.
 * A table call first converts view indexes to model indexes, then goes through
 * getModelCellRendererComponent and getComponent.
 */
package xcnf.core.view.column.renderer;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * Renders a cell as the text of its value in a label.
 */
public class XcnfDefaultRenderer implements CellRenderer {

	/**
	 * Transient, so it is not serialized; clones take it over through the copy constructor.
	 */
	private transient ViewContext viewContext;

	/**
	 * One label per renderer, reused for every cell this renderer paints.
	 */
	private final JLabel label = new JLabel();

	public XcnfDefaultRenderer() {
		label.setOpaque(true);
		// Calls an overridable method during construction; the subclasses shown return constants,
		// so they are unaffected by their fields not yet being set.
		label.setHorizontalAlignment(isNumber() ? SwingConstants.RIGHT : SwingConstants.LEFT);
	}

	public XcnfDefaultRenderer(final ViewContext viewContext) {
		this();
		this.viewContext = viewContext;
	}

	/** Constructor for cloning. */
	protected XcnfDefaultRenderer(final XcnfDefaultRenderer orig) {
		// A clone copies only the view context and gets its own new label.
		this(orig.viewContext);
	}

	@Override
	public CellRenderer makeClone() {
		return new XcnfDefaultRenderer(this);
	}

	@Override
	public final ViewContext getViewContext() {
		return viewContext;
	}

	@Override
	public final void setViewContext(final ViewContext aViewContext) {
		this.viewContext = aViewContext;
	}

	/** No parameters by default. */
	@Override
	public void setParams(final String params) {
		// no parameters
	}

	protected final JLabel getLabel() {
		return label;
	}

	protected final void setText(final String text) {
		label.setText(text);
	}

	/**
	 * @return the label showing the text of the value
	 */
	protected JLabel getComponent(final Object value) {
		// Text is overwritten on every call, since the label still holds the previous cell's text.
		setText(valueToText(value));
		return label;
	}

	/**
	 * @return the text shown for the value
	 */
	protected String valueToText(final Object value) {
		return Objects.toString(value, "");
	}

	@Override
	public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int column) {
		return getComponent(value);
	}

	@Override
	public String getText(final DataModel model, final Object value, final int row, final int column) {
		final Component component = getModelCellRendererComponent(model, value, row, column);
		// The text is taken from the rendered label, so subclasses that change the label text show
		// that text here; a null label text becomes "".
		return component instanceof JLabel lbl ? Objects.toString(lbl.getText(), "") : valueToText(value);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// Converts view row and column to model indexes so that sorting or reordering the table
		// does not pick the wrong cell; the table model must be a DataModel.
		return getModelCellRendererComponent((DataModel) table.getModel(), value,
				table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
	}

	@Override
	public boolean renderNull() {
		// False means XcnfRenderer draws null values with its fallback renderer rather than this
		// one.
		return false;
	}

	@Override
	public boolean isNumber() {
		return false;
	}
}
