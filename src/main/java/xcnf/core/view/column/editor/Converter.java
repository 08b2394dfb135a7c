package xcnf.core.view.column.editor;

/**
 * Converts the stored value for editing and the edited value back for storing.
 */
public interface Converter<T> {

	T convertValueToEdit(T value);

	/**
	 * Applied to the edited value before it is stored, the reverse direction of
	 * convertValueToEdit.
	 */
	T convertEditedValue(T value);
}
