package xcnf.core.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Calculations with {@link Date}s in the default time zone.
 */
public final class Dates {

	private Dates() {
	}

	public static Calendar newCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	public static Date addDays(Date date, Integer days) {
		// Calendar.add keeps the time of day. A null days fails on unboxing.
		return add(date, Calendar.DAY_OF_MONTH, days.intValue());
	}

	/** Adds calendar months; a day missing in the target month becomes its last day. */
	public static Date addMonths(Date date, Integer months) {
		// For example, the 31st plus one month into a 30-day month gives the 30th.
		return add(date, Calendar.MONTH, months.intValue());
	}

	private static Date add(Date date, int field, int amount) {
		Calendar calendar = newCalendar(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/** The timestamp as plain date (milliseconds kept), or null for null. */
	public static Date toDate(Timestamp timestamp) {
		// The result is a plain Date, since Timestamp.equals never matches a Date. Nanoseconds
		// finer than a millisecond are lost.
		return timestamp == null ? null : new Date(timestamp.getTime());
	}
}
