package xcnf.core.view.column.editor;

import xcnf.core.context.ViewContext;
import xcnf.core.view.form.pane.MaskField;

/**
 * Text editor that is its own factory: the factory methods set up and return this editor.
 */
public abstract class AbstractBasicTextEditorFactory<T extends MaskField> extends AbstractBasicTextEditor<T>
		implements LegacyEditorFactory<T, T> {

	private static final long serialVersionUID = 1L;

	@Override
	public AbstractBasicTextEditorFactory<T> getEditor(final ViewContext ctx, final String params) {
		// Editor parameters are parsed the same way for the normal editor and the select editor.
		return Editors.initalizeEditor(ctx, this, params);
	}

	@Override
	public AbstractBasicTextEditorFactory<T> getSelectEditor(final ViewContext ctx, final String params) {
		final AbstractBasicTextEditorFactory<T> editor = getEditor(ctx, params);
		// The select editor is whatever getEditor returns, switched to select mode.
		editor.setSelectMode();
		return editor;
	}

}
