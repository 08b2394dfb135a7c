/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor of nothing: it ignores any configuration and gives null.
 */
public class EditorNull extends EditorDefault<Object> {

	@Override
	public void setConfig(JsonElement config) {
	}

	@Override
	public JsonElement getConfig() {
		return JsonNull.INSTANCE;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(Object value) {
	}

	@Override
	JComponent createComponent() {
		return new JPanel();
	}
}
