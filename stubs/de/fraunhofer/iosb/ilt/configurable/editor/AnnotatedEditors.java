/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the editor of an AnnotatedConfigurable from its fields marked with
 * {@link ConfigurableField}, and writes the edited values back into the fields.
 */
public final class AnnotatedEditors {

	private AnnotatedEditors() {
	}

	/**
	 * A map with one option per annotated field (key: jsonField, else the field name); each option
	 * starts with the field's current value where it has one.
	 */
	@SuppressWarnings("unchecked")
	public static EditorMap<Object> editorFor(Object instance, Object context, Object edtCtx) {
		EditorMap<Object> map = new EditorMap<>();
		for (Field field : configurableFields(instance.getClass())) {
			ConfigurableField annotation = field.getAnnotation(ConfigurableField.class);
			ConfigEditor<Object> editor = (ConfigEditor<Object>) createEditor(annotation.editor(), field, context, edtCtx);
			if (editor instanceof EditorDefault<?> editorDefault) {
				editorDefault.label = annotation.label().isEmpty() ? field.getName() : annotation.label();
				editorDefault.description = annotation.description();
			}
			String name = jsonName(field, annotation);
			map.addOption(name, editor, annotation.optional());
			try {
				Object current = field.get(instance);
				JsonElement dflt = editor.getConfig();
				if (current != null) {
					editor.setValue(current);
				}
				// A value other than the default counts as set, so the editor gives it back.
				if (!dflt.equals(editor.getConfig())) {
					map.setOptionSet(name);
				}
			} catch (IllegalAccessException | RuntimeException exc) {
				// The option keeps its default.
			}
		}
		return map;
	}

	/**
	 * Sets each annotated field to its option's value; a null value leaves a primitive field as it
	 * is.
	 */
	public static void applyTo(Object instance, AbstractEditorMap<?, ?> editor) throws ConfigurationException {
		for (Field field : configurableFields(instance.getClass())) {
			String name = jsonName(field, field.getAnnotation(ConfigurableField.class));
			if (!editor.getOptionNames().contains(name)) {
				continue;
			}
			Object value = convert(editor.getOptionEditor(name).getValue(), field.getType());
			if (value == null && field.getType().isPrimitive()) {
				continue;
			}
			try {
				field.set(instance, value);
			} catch (IllegalAccessException | IllegalArgumentException exc) {
				throw new ConfigurationException("Can't set field " + field.getName() + " of " + instance.getClass().getName(), exc);
			}
		}
	}

	/**
	 * Makes an editor of the given class for the field: contexts first, then its options from the
	 * field's annotations.
	 */
	static ConfigEditor<?> createEditor(Class<?> editorClass, Field field, Object context, Object edtCtx) {
		try {
			Constructor<?> constructor = editorClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			ConfigEditor<?> editor = (ConfigEditor<?>) constructor.newInstance();
			if (editor instanceof EditorDefault<?> editorDefault) {
				editorDefault.setContexts(context, edtCtx);
				editorDefault.initFor(field);
			}
			return editor;
		} catch (ReflectiveOperationException exc) {
			throw new IllegalStateException("Can't create editor " + editorClass.getName() + " for field " + field, exc);
		}
	}

	private static List<Field> configurableFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		if (type.getSuperclass() != null) {
			fields.addAll(configurableFields(type.getSuperclass()));
		}
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(ConfigurableField.class) && !Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static String jsonName(Field field, ConfigurableField annotation) {
		return annotation.jsonField().isEmpty() ? field.getName() : annotation.jsonField();
	}

	/**
	 * Numbers are brought to the field's number type (e.g. an Integer into a long field).
	 */
	private static Object convert(Object value, Class<?> type) {
		if (!(value instanceof Number number)) {
			return value;
		}
		if (type == long.class || type == Long.class) {
			return number.longValue();
		} else if (type == int.class || type == Integer.class) {
			return number.intValue();
		} else if (type == double.class || type == Double.class) {
			return number.doubleValue();
		} else if (type == float.class || type == Float.class) {
			return number.floatValue();
		} else if (type == short.class || type == Short.class) {
			return number.shortValue();
		}
		return value;
	}
}
