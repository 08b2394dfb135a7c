package xcnf.core.view.column.editor;

/**
 * Settings of a number editor.
 *
 * @param unsigned whether only values without sign can be entered
 */
public record NumberEditorConfiguration(boolean unsigned) {

	/**
	 * Returns the same value as the record accessor unsigned(), in getter style.
	 */
	public boolean isUnsigned() {
		return unsigned;
	}
}
