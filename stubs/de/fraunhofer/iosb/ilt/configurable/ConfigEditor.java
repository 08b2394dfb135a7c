/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

import com.google.gson.JsonElement;

/**
 * Holds a value of type T, reads and writes it as JSON and offers a Swing component to edit it.
 */
public interface ConfigEditor<T> {

	/**
	 * Takes the value from JSON; null or JSON null gives the editor's default.
	 */
	void setConfig(JsonElement config);

	JsonElement getConfig();

	T getValue() throws ConfigurationException;

	void setValue(T value);

	GuiFactorySwing getGuiFactorySwing();

	/**
	 * There is no JavaFX GUI in this build.
	 */
	default GuiFactoryFx getGuiFactoryFx() {
		throw new UnsupportedOperationException("No JavaFX editor available.");
	}
}
