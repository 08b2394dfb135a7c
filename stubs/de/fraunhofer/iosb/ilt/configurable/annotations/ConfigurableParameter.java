/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Says what a parameter of a {@link ConfigurableConstructor} gets: the runtime context, the edit
 * context, or the value under jsonField in the configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ConfigurableParameter {

	ConfigurableParameterType type() default ConfigurableParameterType.JSON_FIELD;

	String jsonField() default "";

	enum ConfigurableParameterType {
		RUNTIME_CONTEXT, EDIT_CONTEXT, JSON_FIELD
	}
}
