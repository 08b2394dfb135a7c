/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

/**
 * Makes a new editor, e.g. for each item of a list.
 */
@FunctionalInterface
public interface EditorFactory<E> {

	E createEditor();
}
