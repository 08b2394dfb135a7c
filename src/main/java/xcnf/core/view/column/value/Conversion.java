package xcnf.core.view.column.value;

/**
 * Converts a value for display ({@link #convert(Object)}) and back for storing ({@link #reconvert(Object)}).
 */
public interface Conversion<T> {

	/**
	 * Maps a stored value to its display form; reconvert is expected to map it back.
	 */
	T convert(T value);

	T reconvert(T value);

	/**
	 * @return conversion that leaves values unchanged in both directions
	 */
	static <T> Conversion<T> identity() {
		// Both directions return the very object given, so a round trip changes nothing, null
		// included.
		return new Conversion<>() {
			@Override
			public T convert(final T value) {
				return value;
			}

			@Override
			public T reconvert(final T value) {
				return value;
			}
		};
	}
}
