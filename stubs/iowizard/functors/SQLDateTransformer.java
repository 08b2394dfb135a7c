/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Function;

/**
 * As {@link DateTransformer}, giving a java.sql.Date.
 */
public class SQLDateTransformer implements Function<Object, java.sql.Date> {

	private final DateTransformer dateTransformer;

	public SQLDateTransformer(ThreadLocal<? extends DateFormat> dateFormat) {
		this.dateTransformer = new DateTransformer(dateFormat);
	}

	@Override
	public java.sql.Date apply(Object input) {
		Date date = dateTransformer.apply(input);
		return date == null || date instanceof java.sql.Date ? (java.sql.Date) date : new java.sql.Date(date.getTime());
	}
}
