/*
 * A keylist renderer whose keys are Long values, parsed from the text tokens of the cell value.
 */
package xcnf.core.view.column.renderer;

import xcnf.core.context.ViewContext;
import xcnf.core.keylist.Keylist;

/**
 * Renders the keylist text of a long key.
 */
public final class KeylistLongRenderer extends KeylistRenderer<Long, String> {

	public KeylistLongRenderer() {
		super();
	}

	public KeylistLongRenderer(final ViewContext viewContext, final Keylist<Long, String> keylist) {
		super(viewContext, keylist);
	}

	private KeylistLongRenderer(final KeylistLongRenderer orig) {
		super(orig);
	}

	@Override
	public CellRenderer makeClone() {
		return new KeylistLongRenderer(this);
	}

	@Override
	protected Long getKey(final String token) {
		// Long.valueOf accepts a signed decimal token such as "-5" and throws
		// NumberFormatException for a token like "12a".
		return Long.valueOf(token);
	}
}
