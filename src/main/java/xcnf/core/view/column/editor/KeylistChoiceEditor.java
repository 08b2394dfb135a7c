package xcnf.core.view.column.editor;

import java.awt.Component;

import xcnf.core.context.ViewContext;

/**
 * Editor of a search field choosing several keys of a keylist ("or" search); the value is the set of
 * the chosen keys.
 */
public class KeylistChoiceEditor extends ChoiceEditor {

	private static final long serialVersionUID = 1L;

	private final boolean ordered;

	/**
	 * @param ctx the view context
	 * @param field the component of the edited field
	 * @param ordered whether the keys are chosen in an order
	 */
	public KeylistChoiceEditor(final ViewContext ctx, final Component field, final boolean ordered) {
		setViewContext(ctx);
		this.ordered = ordered;
		setSelectMode();
	}

	@Override
	protected boolean isOrdered() {
		return ordered;
	}

	@Override
	protected boolean isKeyBased() {
		return !ordered;
	}
}
