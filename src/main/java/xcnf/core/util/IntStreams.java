package xcnf.core.util;

import java.util.stream.IntStream;

/**
 * Int streams that the JDK does not offer.
 */
public final class IntStreams {

	private IntStreams() {
	}

	/** The numbers from <code>endInclusive</code> down to <code>startInclusive</code>. */
	public static IntStream reverseRangeClosed(int startInclusive, int endInclusive) {
		// Each number of the range is mirrored: 2..5 gives 5, 4, 3, 2. The stream is empty when
		// start exceeds end.
		return IntStream.rangeClosed(startInclusive, endInclusive).map(i -> endInclusive - i + startInclusive);
	}
}
