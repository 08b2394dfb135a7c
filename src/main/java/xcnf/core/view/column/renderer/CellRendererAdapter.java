package xcnf.core.view.column.renderer;

import xcnf.core.context.ViewContext;

/**
 * Renderer that only has to turn a value into text ({@link #valueToText(Object)}).
 */
public abstract class CellRendererAdapter extends XcnfDefaultRenderer {

	protected CellRendererAdapter() {
		super();
	}

	protected CellRendererAdapter(final ViewContext viewContext) {
		super(viewContext);
	}

	/** Constructor for cloning. */
	protected CellRendererAdapter(final CellRendererAdapter orig) {
		super(orig);
	}

	/**
	 * Abstract again so that every subclass returns a copy of its own type, not a plain default
	 * renderer.
	 */
	@Override
	public abstract CellRendererAdapter makeClone();

	/**
	 * Subclasses only supply the text; the label, colouring and alignment come from the default
	 * renderer.
	 */
	@Override
	protected abstract String valueToText(Object value);
}
