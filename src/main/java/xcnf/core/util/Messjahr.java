package xcnf.core.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The measurement year ("Messjahr") of the hydrological statistics: the measurement year
 * <i>n</i> runs from 1 November of the year <i>n</i>-1 up to 1 November of the year <i>n</i>.
 */
public final class Messjahr {

	private Messjahr() {
	}

	/**
	 * Returns the begin (inclusive) and the end (exclusive) of the measurement year, each at
	 * midnight: for 2023 the dates 01.11.2022 00:00 and 01.11.2023 00:00.
	 */
	public static Date[] getDates(int messjahr) {
		// GregorianCalendar works in the default time zone, so both dates are local midnight;
		// months count from zero, hence the constant and not 10.
		Calendar begin = new GregorianCalendar(messjahr - 1, Calendar.NOVEMBER, 1);
		Calendar end = new GregorianCalendar(messjahr, Calendar.NOVEMBER, 1);
		return new Date[] { begin.getTime(), end.getTime() };
	}
}
