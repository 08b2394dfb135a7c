/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import javax.swing.JComponent;

/**
 * Editor of an instance of one fixed class: the JSON is that class's own configuration, and the
 * value is an instance created and configured from it.
 *
 * @param <C> the runtime context handed to the instance
 * @param <D> the edit context handed to the instance
 * @param <T> the class
 */
public class EditorClass<C, D, T> extends EditorDefault<T> {

	private C context;
	private D edtCtx;
	private Class<T> clazz;
	private boolean dfltIsNull;
	private boolean isNull;
	private JsonElement classConfig = JsonNull.INSTANCE;
	private T built;
	private ConfigEditor<?> classEditor;

	public EditorClass() {
	}

	public EditorClass(C context, D edtCtx, Class<T> clazz) {
		this.context = context;
		this.edtCtx = edtCtx;
		this.clazz = clazz;
	}

	@Override
	@SuppressWarnings("unchecked")
	void setContexts(Object context, Object edtCtx) {
		this.context = (C) context;
		this.edtCtx = (D) edtCtx;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initFor(Field field) {
		EdOptsClass opts = field.getAnnotation(EdOptsClass.class);
		if (opts != null) {
			clazz = (Class<T>) opts.clazz();
			dfltIsNull = opts.dfltIsNull();
		}
		isNull = dfltIsNull;
	}

	@Override
	public void setConfig(JsonElement config) {
		boolean absent = config == null || config.isJsonNull();
		isNull = absent && dfltIsNull;
		classConfig = absent ? JsonNull.INSTANCE : config;
		built = null;
		if (classEditor != null) {
			classEditor.setConfig(classConfig);
		}
	}

	@Override
	public JsonElement getConfig() {
		// Once the GUI is shown the user edits an instance, so it is no longer null.
		if (isNull && classEditor == null) {
			return JsonNull.INSTANCE;
		}
		JsonElement config = classEditor != null ? classEditor.getConfig() : classConfig;
		return config.isJsonNull() ? new JsonObject() : config;
	}

	@Override
	public T getValue() throws ConfigurationException {
		if (classEditor != null) {
			isNull = false;
			classConfig = classEditor.getConfig();
			built = null;
		}
		if (isNull) {
			return null;
		}
		if (built == null) {
			built = clazz.cast(Instances.create(clazz, classConfig, context, edtCtx));
		}
		return built;
	}

	@Override
	public void setValue(T value) {
		isNull = value == null;
		built = value;
		classConfig = Instances.configOf(value, context, edtCtx);
		if (classEditor != null) {
			classEditor.setConfig(classConfig);
		}
	}

	@Override
	JComponent createComponent() {
		classEditor = Instances.configEditorFor(clazz, classConfig, context, edtCtx);
		return classEditor == null ? super.createComponent() : classEditor.getGuiFactorySwing().getComponent();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsClass {

		Class<?> clazz();

		/**
		 * Without configuration the value is null instead of a default instance.
		 */
		boolean dfltIsNull() default false;
	}
}
