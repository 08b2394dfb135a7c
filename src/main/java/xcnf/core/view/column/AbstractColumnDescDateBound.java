/*
 * Shared helpers for date column descriptions that are bounded by year. They build day.month.year
 * time strings for the first and last second of a year. They also carry a one-shot flag for
 * ignoring an Enter key press.
 */
package xcnf.core.view.column;

import xcnf.core.util.Strings;

abstract class AbstractColumnDescDateBound extends ColumnDescDate {

  private static final String YEAR_BEGIN_DAY_MONTH = "1.1.";
  private static final String YEAR_END_DAY_MONTH   = "31.12.";

  private static final String DAY_BEGIN_HOUR_MIN_SEC = "00:00:00";
  private static final String DAY_END_HOUR_MIN_SEC   = "23:59:59";

  private static final String DATE_TIME_SEPARATOR = " ";

  protected static final int YEAR_MIN = 0;
  protected static final int YEAR_MAX = 9999;

  protected static final int ONE_SECOND_IN_MILLIS = 1000;

  protected boolean ignoreEnter;

  protected static final String beginDateTimeOfYear(int year) {
    // For year 2020 this yields "1.1.2020 00:00:00"; the year is appended unpadded, so year 5
    // gives "1.1.5 00:00:00".
    return YEAR_BEGIN_DAY_MONTH + year + DATE_TIME_SEPARATOR + DAY_BEGIN_HOUR_MIN_SEC;
  }

  protected static final String endDateTimeOfYear(int year) {
    // For year 2020 this yields "31.12.2020 23:59:59".
    return YEAR_END_DAY_MONTH + year + DATE_TIME_SEPARATOR + DAY_END_HOUR_MIN_SEC;
  }

  protected static boolean isMessjahr(String value) {
    return Strings.startsWithIgnoreCase(value, "m");
  }

  @Override
  public boolean ignoreEnter() {
    // The flag is consumed here: the first call after it is set returns true and clears it, so
    // only one Enter press is swallowed.
    if (ignoreEnter) {
      ignoreEnter = false;
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }
}
