/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

import com.google.gson.JsonElement;

/**
 * A class that is set up from a JSON configuration.
 *
 * @param <R> the runtime context
 * @param <E> the edit context
 */
public interface Configurable<R, E> {

	/**
	 * Sets this instance up from the given configuration.
	 *
	 * @param configEditor an editor from {@link #getConfigEditor} to reuse, or null
	 */
	void configure(JsonElement config, R context, E edtCtx, ConfigEditor<?> configEditor) throws ConfigurationException;

	ConfigEditor<?> getConfigEditor(R context, E edtCtx);
}
