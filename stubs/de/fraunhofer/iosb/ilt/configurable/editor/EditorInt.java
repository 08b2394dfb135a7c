/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * Editor of an integer within [min, max].
 */
public class EditorInt extends NumberEditor<Integer> {

	public EditorInt() {
		super(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, "", "");
	}

	@Override
	public void initFor(Field field) {
		EdOptsInt opts = field.getAnnotation(EdOptsInt.class);
		if (opts != null) {
			min = opts.min();
			max = opts.max();
			dflt = opts.dfltIsNull() ? null : opts.dflt();
		}
		value = dflt;
	}

	@Override
	Integer parse(String text) {
		return Integer.valueOf(text);
	}

	@Override
	Integer fromJson(JsonElement json) {
		return json.getAsInt();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsInt {

		int min() default Integer.MIN_VALUE;

		int max() default Integer.MAX_VALUE;

		int dflt() default 0;

		boolean dfltIsNull() default false;
	}
}
