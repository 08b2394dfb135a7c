package xcnf.core.view.column.editor;

/**
 * Told when an editor stopped editing.
 */
public interface EditorListener {

	/**
	 * @param enter whether editing was stopped with the Enter key
	 */
	void editingStopped(boolean enter);
}
