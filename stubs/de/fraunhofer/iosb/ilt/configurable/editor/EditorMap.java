/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Editor map whose value is the map of option names to option values.
 *
 * @param <C> the type of the configurable the map belongs to
 */
public class EditorMap<C> extends AbstractEditorMap<Map<String, Object>, C> {

	public EditorMap() {
		super();
	}

	@Override
	public Map<String, Object> getValue() throws ConfigurationException {
		Map<String, Object> values = new LinkedHashMap<>();
		for (String name : getOptionNames()) {
			values.put(name, getOptionEditor(name).getValue());
		}
		return values;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Map<String, Object> value) {
		value.forEach((name, optionValue) -> ((ConfigEditor<Object>) getOptionEditor(name)).setValue(optionValue));
	}
}
