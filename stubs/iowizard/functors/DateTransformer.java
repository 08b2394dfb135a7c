/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.function.Function;

/**
 * Turns a date or its text (read with the thread's date format) into a Date; null and blank give
 * null.
 */
public class DateTransformer implements Function<Object, Date> {

	private final ThreadLocal<? extends DateFormat> dateFormat;

	public DateTransformer(ThreadLocal<? extends DateFormat> dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Date apply(Object input) {
		if (input instanceof Date date) {
			return date;
		}
		String text = Values.text(input);
		if (text == null) {
			return null;
		}
		try {
			return dateFormat.get().parse(text);
		} catch (ParseException exc) {
			throw new IllegalArgumentException("Kein Datum: '" + text + "'", exc);
		}
	}
}
