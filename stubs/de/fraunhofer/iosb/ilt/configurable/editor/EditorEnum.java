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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Editor of an enum constant, stored by name; the combo box offers the constants (and an empty
 * entry where the default is null).
 */
public class EditorEnum<E extends Enum<E>> extends EditorDefault<E> {

	private Class<E> sourceType;
	private E dflt;
	private E value;
	private JComboBox<E> box;

	public EditorEnum() {
	}

	public EditorEnum(Class<E> sourceType, E dflt, String label, String description) {
		super(label, description);
		this.sourceType = sourceType;
		this.dflt = dflt;
		this.value = dflt;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initFor(Field field) {
		EdOptsEnum opts = field.getAnnotation(EdOptsEnum.class);
		if (opts != null) {
			sourceType = (Class<E>) opts.sourceType();
			dflt = opts.dflt().isEmpty() ? null : Enum.valueOf(sourceType, opts.dflt());
		}
		value = dflt;
	}

	@Override
	public void setConfig(JsonElement config) {
		value = config == null || config.isJsonNull() ? dflt : Enum.valueOf(sourceType, config.getAsString());
		updateComponent();
	}

	@Override
	public JsonElement getConfig() {
		return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.name());
	}

	@Override
	public E getValue() {
		return value;
	}

	@Override
	public void setValue(E value) {
		this.value = value;
		updateComponent();
	}

	@Override
	JComponent createComponent() {
		List<E> items = new ArrayList<>();
		if (dflt == null) {
			items.add(null);
		}
		items.addAll(Arrays.asList(sourceType.getEnumConstants()));
		box = new JComboBox<>(new java.util.Vector<>(items));
		box.setSelectedItem(value);
		box.addActionListener(e -> value = sourceType.cast(box.getSelectedItem()));
		return box;
	}

	@Override
	void updateComponent() {
		if (box != null) {
			box.setSelectedItem(value);
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsEnum {

		@SuppressWarnings("rawtypes")
		Class<? extends Enum> sourceType();

		/**
		 * Name of the default constant; empty means null.
		 */
		String dflt() default "";
	}
}
