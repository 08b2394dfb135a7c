/*
 * Keylist of the seven weekdays. The key is DayOfWeek.getValue, from 1 for Monday to 7 for Sunday.
 * The value is the display name in the given TextStyle for the default locale, read when the list
 * is constructed.
 */
package xcnf.core.keylist;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

import xcnf.core.context.ViewContext;

/**
 *
 * Liste aller Tage der Woche, basierend auf Locale.
 *
 */
final class DayOfWeekKeylist extends BuildinKeylist<Integer, String> {

	DayOfWeekKeylist(final ViewContext context, final String name, final TextStyle style) {
		super(context, name, Arrays.stream(DayOfWeek.values()).map(month -> new Object[] { month.getValue(), month.getDisplayName(style, Locale.getDefault()) }).toArray(Object[][]::new));
	}

}
