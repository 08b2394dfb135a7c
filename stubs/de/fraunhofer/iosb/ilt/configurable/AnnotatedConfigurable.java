/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.editor.AbstractEditorMap;
import de.fraunhofer.iosb.ilt.configurable.editor.AnnotatedEditors;

/**
 * A {@link Configurable} whose fields marked with
 * {@link de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField} are filled from the
 * JSON object (key: jsonField, else the field name).
 */
public interface AnnotatedConfigurable<R, E> extends Configurable<R, E> {

	@Override
	default void configure(JsonElement config, R context, E edtCtx, ConfigEditor<?> configEditor) throws ConfigurationException {
		AbstractEditorMap<?, ?> editor = configEditor instanceof AbstractEditorMap<?, ?> map ? map : (AbstractEditorMap<?, ?>) getConfigEditor(context, edtCtx);
		editor.setConfig(config);
		AnnotatedEditors.applyTo(this, editor);
	}

	/**
	 * A map editor with one option per annotated field, holding the fields' current values.
	 */
	@Override
	default ConfigEditor<?> getConfigEditor(R context, E edtCtx) {
		return AnnotatedEditors.editorFor(this, context, edtCtx);
	}
}
