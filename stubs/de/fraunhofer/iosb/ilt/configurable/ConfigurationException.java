/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

/**
 * A configuration could not be read or an instance could not be built from it.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
