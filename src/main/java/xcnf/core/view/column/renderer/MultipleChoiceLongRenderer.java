package xcnf.core.view.column.renderer;

import xcnf.core.context.ViewContext;

/**
 * Renders a long bit set as the values of the keylist rows whose key bits are set.
 */
public final class MultipleChoiceLongRenderer extends MultipleChoiceRenderer {

	public MultipleChoiceLongRenderer(final ViewContext viewContext) {
		super(viewContext);
	}

	private MultipleChoiceLongRenderer(final MultipleChoiceLongRenderer orig) {
		super(orig);
	}

	@Override
	public CellRenderer makeClone() {
		// Own clone, so copies keep this type rather than becoming a plain MultipleChoiceRenderer.
		return new MultipleChoiceLongRenderer(this);
	}
}
