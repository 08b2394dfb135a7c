/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.annotations;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an AnnotatedConfigurable that is read from the configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurableField {

	@SuppressWarnings("rawtypes")
	Class<? extends ConfigEditor> editor();

	/**
	 * An optional field may be left out of the configuration; it then gets the editor's default.
	 */
	boolean optional() default false;

	/**
	 * The JSON key; empty means the field name.
	 */
	String jsonField() default "";

	String label() default "";

	String description() default "";
}
