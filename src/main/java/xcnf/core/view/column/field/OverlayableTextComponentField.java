/*
 * Keeps a text component inside an overlayable: the overlayable is handed out as the Swing
 * component, while text and edit state go through the inner component. When a data model is set, a
 * single-line text field takes the column's mask alignment. updateComponent writes the column's
 * rendered value for the current row.
 */
package xcnf.core.view.column.field;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import xcnf.core.view.table.DataModel;

/**
 * Text mask field wrapped in an overlayable, so that editors can show e.g. an error icon over the field.
 */
public abstract class OverlayableTextComponentField<T extends JTextComponent> extends AbstractMaskField {

	/**
	 * The overlayable wrapping the text component.
	 */
	protected final TextComponentEditorOverlayable<T> overlayableTextComponent;

	protected OverlayableTextComponentField(final TextComponentEditorOverlayable<T> overlayableTextComponent) {
		this.overlayableTextComponent = overlayableTextComponent;
	}

	public final EditorOverlayable<T> getOverlayable() {
		return overlayableTextComponent;
	}

	protected final T getTextComponent() {
		return overlayableTextComponent.getActualComponent();
	}

	@Override
	public JComponent getComponent() {
		// The overlayable is returned instead of the inner component, so the overlay becomes part
		// of the layout.
		return overlayableTextComponent;
	}

	@Override
	protected void onSetModel(final DataModel model, final int columnIndex) {
		if (getTextComponent() instanceof javax.swing.JTextField textField) {
			textField.setHorizontalAlignment(model.getEditDesc(columnIndex).maskAlignToSwing());
		}
	}

	@Override
	protected void updateComponent(final Object value) {
		final DataModel model = getDataModel();
		final int row = getRow();
		// A negative row means there is no current row, so the text is cleared instead of being
		// rendered against that row.
		getTextComponent().setText(row < 0 ? null : model.getEditDesc(getColumn()).getRenderedValue(model, row, value));
	}

	@Override
	public final boolean isEditable() {
		return getTextComponent().isEditable();
	}

	@Override
	protected final void setEditable(final boolean editable) {
		getTextComponent().setEditable(editable);
	}

	/**
	 * Overlayable of a text component.
	 */
	public static class TextComponentEditorOverlayable<T extends JTextComponent> extends EditorOverlayable<T> {
		private static final long serialVersionUID = 1L;

		public TextComponentEditorOverlayable(final T actualComponent, final JComponent overlayComponent, final int overlayLocation) {
			super(actualComponent, overlayComponent, overlayLocation);
		}
	}
}
