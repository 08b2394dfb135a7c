/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.util.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Map whose keys are regular expressions: a key not held as such is looked up by the first key
 * (in insertion order) whose pattern matches the key's text.
 */
public class MatchMap extends LinkedHashMap<Object, Object> {

	private static final long serialVersionUID = 1L;

	private final Map<Object, Pattern> patterns = new LinkedHashMap<>();

	@Override
	public Object put(Object key, Object value) {
		patterns.put(key, Pattern.compile(Objects.toString(key)));
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<?, ?> map) {
		map.forEach(this::put);
	}

	@Override
	public Object remove(Object key) {
		patterns.remove(key);
		return super.remove(key);
	}

	@Override
	public void clear() {
		patterns.clear();
		super.clear();
	}

	@Override
	public Object get(Object key) {
		if (super.containsKey(key)) {
			return super.get(key);
		}
		Object matching = matchingKey(key);
		return matching == null ? null : super.get(matching);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key) || matchingKey(key) != null;
	}

	private Object matchingKey(Object key) {
		String text = Objects.toString(key);
		for (Map.Entry<Object, Pattern> entry : patterns.entrySet()) {
			if (entry.getValue().matcher(text).matches()) {
				return entry.getKey();
			}
		}
		return null;
	}
}
