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
 * Editor of a double within [min, max]; values are rounded to the step.
 */
public class EditorDouble extends NumberEditor<Double> {

	private double step;

	public EditorDouble() {
		super(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0, "", "");
	}

	public EditorDouble(double min, double max, double step, double dflt, String label, String description) {
		super(min, max, dflt, label, description);
		this.step = step;
	}

	@Override
	public void initFor(Field field) {
		EdOptsDouble opts = field.getAnnotation(EdOptsDouble.class);
		if (opts != null) {
			min = opts.min();
			max = opts.max();
			step = opts.step();
			dflt = opts.dfltIsNull() ? null : opts.dflt();
		}
		value = dflt;
	}

	private Double round(double number) {
		return step > 0 ? Math.round(number / step) * step : number;
	}

	@Override
	Double parse(String text) {
		return round(Double.parseDouble(text));
	}

	@Override
	Double fromJson(JsonElement json) {
		return round(json.getAsDouble());
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsDouble {

		double min() default -Double.MAX_VALUE;

		double max() default Double.MAX_VALUE;

		double step() default 0;

		double dflt() default 0;

		boolean dfltIsNull() default false;
	}
}
