/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

import com.google.gson.JsonElement;

/**
 * Edit context that creates (and configures) instances by class name.
 */
public interface ConfigurableFactory {

	Object instantiate(String className, JsonElement config, Object runtimeContext, Object editContext) throws ConfigurationException;

	default Class<?> loadClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}
