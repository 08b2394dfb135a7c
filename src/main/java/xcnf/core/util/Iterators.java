package xcnf.core.util;

import java.util.Iterator;

/**
 * Helpers for iterators.
 */
public final class Iterators {

	private Iterators() {
	}

	/** An iterable for a for-each loop over the iterator; it can be iterated only once. */
	public static <T> Iterable<T> toIterable(Iterator<T> iterator) {
		// Each iterator() call returns the same iterator, so a second loop finds it used up.
		return () -> iterator;
	}
}
