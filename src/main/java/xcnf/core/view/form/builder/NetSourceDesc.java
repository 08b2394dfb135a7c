package xcnf.core.view.form.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of the net sources of a table; key items refer to a net source by its index.
 */
final class NetSourceDesc {

	private final List<NetSource> netSources = new ArrayList<>();

	void addNs(NetSource netSource) {
		netSources.add(netSource);
	}

	NetSource[] getNetSources() {
		// Returns a new array; changing it leaves the list untouched.
		return netSources.toArray(new NetSource[0]);
	}

	void removeNetSource(NetSource netSource) {
		netSources.remove(netSource);
	}

	void clear() {
		netSources.clear();
	}

	/** Starts a new write; the net sources are numbered again as they are written. */
	void reset() {
		// Same as clear; the indexes handed out before no longer hold.
		netSources.clear();
	}

	/** The index of the net source, which is appended if not yet listed. */
	int assureNetSource(NetSource netSource) {
		int index = netSources.indexOf(netSource);
		if (index == -1) {
			netSources.add(netSource);
			// Indexes follow writing order: the first net source written gets 0.
			index = netSources.size() - 1;
		}
		return index;
	}
}
