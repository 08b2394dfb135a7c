package xcnf.core.view.column.editor;

import xcnf.core.context.ViewContext;
import xcnf.core.view.form.pane.MaskField;

/**
 * Creates editors from the editor parameter string of a column.
 *
 * @param <E> field type of the editor
 * @param <S> field type of the select editor
 */
public interface LegacyEditorFactory<E extends MaskField, S extends MaskField> {

	/**
	 * params is the column's raw editor parameter string, and each implementation parses its own
	 * format.
	 */
	Editor<E> getEditor(ViewContext ctx, String params);

	Editor<S> getSelectEditor(ViewContext ctx, String params);
}
