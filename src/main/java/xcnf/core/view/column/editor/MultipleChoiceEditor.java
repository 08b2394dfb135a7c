package xcnf.core.view.column.editor;

/**
 * Editor of a bit set: the sum of the keys chosen in a {@link ChoiceDialog}.
 */
public class MultipleChoiceEditor extends ChoiceEditor {

	/**
	 * isKeyBased is not overridden, so ChoiceEditor's default applies.
	 */
	private static final long serialVersionUID = 1L;
}
