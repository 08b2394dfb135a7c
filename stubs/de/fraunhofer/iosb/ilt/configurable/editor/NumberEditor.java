/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Shared part of EditorInt and EditorDouble: a number within [min, max], edited in a text field
 * (an empty field means null where the default is null).
 */
abstract class NumberEditor<N extends Number & Comparable<N>> extends EditorDefault<N> {

	N min;
	N max;
	N dflt;
	N value;
	private JTextField field;

	NumberEditor(N min, N max, N dflt, String label, String description) {
		super(label, description);
		this.min = min;
		this.max = max;
		this.dflt = dflt;
		this.value = dflt;
	}

	abstract N parse(String text);

	abstract N fromJson(JsonElement json);

	private N clamp(N number) {
		if (number == null) {
			return null;
		}
		return number.compareTo(min) < 0 ? min : number.compareTo(max) > 0 ? max : number;
	}

	@Override
	public void setConfig(JsonElement config) {
		value = config == null || config.isJsonNull() ? dflt : clamp(fromJson(config));
		updateComponent();
	}

	@Override
	public JsonElement getConfig() {
		return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
	}

	@Override
	public N getValue() {
		return value;
	}

	@Override
	public void setValue(N value) {
		this.value = clamp(value);
		updateComponent();
	}

	@Override
	JComponent createComponent() {
		field = new JTextField(value == null ? "" : value.toString(), 10);
		field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
		return field;
	}

	private void changed() {
		String text = field.getText().trim();
		try {
			value = text.isEmpty() ? dflt : clamp(parse(text));
			field.setForeground(UIManager.getColor("TextField.foreground"));
		} catch (NumberFormatException exc) {
			// The last valid value stays; the text shows the error in red.
			field.setForeground(Color.RED);
		}
	}

	@Override
	void updateComponent() {
		String text = value == null ? "" : value.toString();
		if (field != null && !field.getText().trim().equals(text)) {
			field.setText(text);
		}
	}
}
