/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

/**
 * An editor made of named options.
 */
public interface ContentConfigEditor<T> extends ConfigEditor<T> {

	/**
	 * True if the last configuration held the option (or the user ticked it in the GUI).
	 */
	boolean isOptionSet(String name);
}
