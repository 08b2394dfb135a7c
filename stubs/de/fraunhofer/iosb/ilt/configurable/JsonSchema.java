/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable;

/**
 * Holder of the JSON schema types that the project's code only passes through.
 */
public final class JsonSchema {

	private JsonSchema() {
	}

	public static class SchemaItem {
	}

	public static class RootSchema extends SchemaItem {
	}
}
