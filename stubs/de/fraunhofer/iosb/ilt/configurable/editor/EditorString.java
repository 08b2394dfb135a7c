/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Editor of a string, in a text field, or a text area for more than one line.
 */
public class EditorString extends EditorDefault<String> {

	private String dflt = "";
	private int lines = 1;
	private String value = "";
	private JTextComponent text;

	public EditorString() {
	}

	public EditorString(String dflt, int lines, String label, String description) {
		super(label, description);
		this.dflt = dflt;
		this.lines = lines;
		this.value = dflt;
	}

	@Override
	public void initFor(Field field) {
		EdOptsString opts = field.getAnnotation(EdOptsString.class);
		if (opts != null) {
			dflt = opts.dfltIsNull() ? null : opts.dflt();
			lines = opts.lines();
		}
		value = dflt;
	}

	@Override
	public void setConfig(JsonElement config) {
		if (config == null || config.isJsonNull()) {
			value = dflt;
		} else {
			value = config.isJsonPrimitive() ? config.getAsString() : config.toString();
		}
		updateComponent();
	}

	@Override
	public JsonElement getConfig() {
		return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String value) {
		this.value = value;
		updateComponent();
	}

	@Override
	JComponent createComponent() {
		text = lines > 1 ? new JTextArea(Math.min(lines, 10), 30) : new JTextField(20);
		text.setText(value == null ? "" : value);
		text.getDocument().addDocumentListener(new DocumentListener() {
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

			private void changed() {
				// An emptied field gives the default null back where the default is null.
				value = text.getText().isEmpty() && dflt == null ? null : text.getText();
			}
		});
		return lines > 1 ? new JScrollPane(text) : text;
	}

	@Override
	void updateComponent() {
		if (text != null && !text.getText().equals(value == null ? "" : value)) {
			text.setText(value == null ? "" : value);
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsString {

		String dflt() default "";

		boolean dfltIsNull() default false;

		int lines() default 1;
	}
}
