/*
 * Lists the twelve months keyed 1 to 12, named in the given text style for the default locale.
 */
package xcnf.core.keylist;

import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

import xcnf.core.context.ViewContext;

final class MonthKeylist extends BuildinKeylist<Integer, String> {

    MonthKeylist(ViewContext context, String keylistName, TextStyle style) {
        // The locale is read each time an instance is constructed.
        super(context, keylistName,
            Arrays.stream(Month.values()).map(m -> 
                new Object[]{ m.getValue(), m.getDisplayName(style, Locale.getDefault())}).toArray(Object[][]::new));
    }
}
