/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.functors;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.Function;

/**
 * As {@link DateTransformer}, giving a Timestamp.
 */
public class SQLTimestampTransformer implements Function<Object, Timestamp> {

	private final DateTransformer dateTransformer;

	public SQLTimestampTransformer(ThreadLocal<? extends DateFormat> dateFormat) {
		this.dateTransformer = new DateTransformer(dateFormat);
	}

	@Override
	public Timestamp apply(Object input) {
		Date date = dateTransformer.apply(input);
		return date == null || date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
	}
}
