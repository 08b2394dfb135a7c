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

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Editor of a boolean, shown as a check box.
 */
public class EditorBoolean extends EditorDefault<Boolean> {

	private Boolean dflt = false;
	private Boolean value = false;
	private JCheckBox box;

	public EditorBoolean() {
	}

	public EditorBoolean(boolean dflt, String label, String description) {
		super(label, description);
		this.dflt = dflt;
		this.value = dflt;
	}

	@Override
	public void initFor(Field field) {
		EdOptsBool opts = field.getAnnotation(EdOptsBool.class);
		if (opts != null) {
			dflt = opts.dfltIsNull() ? null : opts.dflt();
		}
		value = dflt;
	}

	@Override
	public void setConfig(JsonElement config) {
		value = config == null || config.isJsonNull() ? dflt : Boolean.valueOf(config.getAsBoolean());
		updateComponent();
	}

	@Override
	public JsonElement getConfig() {
		return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value);
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public void setValue(Boolean value) {
		this.value = value;
		updateComponent();
	}

	@Override
	JComponent createComponent() {
		box = new JCheckBox();
		box.setSelected(Boolean.TRUE.equals(value));
		box.addActionListener(e -> value = box.isSelected());
		return box;
	}

	@Override
	void updateComponent() {
		if (box != null) {
			box.setSelected(Boolean.TRUE.equals(value));
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsBool {

		boolean dflt() default false;

		boolean dfltIsNull() default false;
	}
}
