package xcnf.core.view.column.editor;

/**
 * Editor of several keys of a keylist: the value is the set of the chosen keys.
 */
public class MultiKeyEditor extends ChoiceEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks the value as a set of keylist keys.
	 */
	@Override
	protected boolean isKeyBased() {
		return true;
	}
}
