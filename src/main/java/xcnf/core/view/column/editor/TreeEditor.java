package xcnf.core.view.column.editor;

/**
 * Editor choosing keys of a hierarchical keylist (its leaf column marks the leaves); the value is the
 * set of the chosen keys.
 */
public class TreeEditor extends ChoiceEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks the value as a set of keylist keys.
	 */
	@Override
	protected boolean isKeyBased() {
		return true;
	}
}
