package xcnf.core.view.select;

import java.util.Objects;

import xcnf.core.view.column.renderer.XcnfDefaultRenderer;

/**
 * Shows the symbol of a list-of-values criterion, whose value reads "key\nsymbol".
 */
final class LovSelectorRenderer extends XcnfDefaultRenderer {

	LovSelectorRenderer() {
		super();
	}

	private LovSelectorRenderer(LovSelectorRenderer orig) {
		super(orig);
	}

	@Override
	public LovSelectorRenderer makeClone() {
		return new LovSelectorRenderer(this);
	}

	@Override
	protected String valueToText(Object value) {
		String text = Objects.toString(value, "");
		int pos = text.indexOf('\n');
		return pos == -1 ? text : text.substring(pos + 1);
	}
}
