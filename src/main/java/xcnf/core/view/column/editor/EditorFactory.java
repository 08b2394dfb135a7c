package xcnf.core.view.column.editor;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.form.pane.MaskField;

/**
 * Creates editors from the whole column description.
 *
 * @param <E> field type of the editor
 * @param <S> field type of the select editor
 */
public interface EditorFactory<E extends MaskField, S extends MaskField> extends LegacyEditorFactory<E, S> {

	/**
	 * Implementations build the editor from the full EditDesc rather than from a parameter string.
	 */
	Editor<E> getEditor(ViewContext ctx, EditDesc editDesc);

	Editor<S> getSelectEditor(ViewContext ctx, EditDesc editDesc);

	/**
	 * The parameter-string overloads inherited from LegacyEditorFactory always throw here, so
	 * callers of this interface must pass the EditDesc.
	 */
	@Override
	default Editor<E> getEditor(final ViewContext ctx, final String params) {
		throw new UnsupportedOperationException(getClass().getName() + " needs the column description");
	}

	@Override
	default Editor<S> getSelectEditor(final ViewContext ctx, final String params) {
		throw new UnsupportedOperationException(getClass().getName() + " needs the column description");
	}
}
