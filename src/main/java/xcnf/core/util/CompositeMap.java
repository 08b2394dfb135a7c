package xcnf.core.util;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map over several maps: a key is looked up in the maps in their order and the first
 * map that contains it answers.
 */
public class CompositeMap<K, V> extends AbstractMap<K, V> {

	private final List<Map<K, V>> maps;

	@SafeVarargs
	public CompositeMap(Map<K, V>... maps) {
		// List.of rejects null maps. The maps themselves stay live, so changes in them show here.
		this.maps = List.of(maps);
	}

	@Override
	public boolean containsKey(Object key) {
		return maps.stream().anyMatch(map -> map.containsKey(key));
	}

	@Override
	public V get(Object key) {
		for (Map<K, V> map : maps) {
			// containsKey is checked rather than get, so a key mapped to null in an earlier map
			// hides the later maps.
			if (map.containsKey(key)) {
				return map.get(key);
			}
		}
		return null;
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		Map<K, V> merged = new LinkedHashMap<>();
		// Merged from last to first, so earlier maps overwrite later ones, matching get.
		for (int i = maps.size() - 1; i >= 0; i--) {
			merged.putAll(maps.get(i));
		}
		return merged.entrySet();
	}
}
