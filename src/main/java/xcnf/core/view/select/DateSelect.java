package xcnf.core.view.select;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.DateParser;
import xcnf.core.parser.LexException;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.util.Loggers;
import xcnf.core.util.Messjahr;
import xcnf.core.util.Strings;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.DateValue;

/**
 * Utility zur Behandlung von Datumsangaben im Selektions-Dialog.
 *
 */
public final class DateSelect {

    // Logger for this class
    private static final Logger LOGGER = LoggerFactory.getLogger(DateSelect.class);

    private static final String INVALID_SELECTION_FORMAT = "ungültiges Selektions-Format";

    private static final DateParser PARSER = DateParser.parser(false);

    /**
     * Shared static state: each convert2SelectTerm call resets it and resolveVariable may clear
     * it, so callers must read it right after the call for the same term; concurrent selections
     * would overwrite each other.
     */
    private static boolean myIncluded; // massgebliches Flag, ob ">=" oder ">"

    private DateSelect() {
    }

    /**
     * Check the syntax of a date selection
     * @param sel a date selection
     * @param von whether the selection is the {@code 'Von'} term (otherwise the {@code 'Bis'} term)
     * @return an error message or {@code null} if {@code Von} is a valid date, measurement year, or calendar year
     */
    public static String checkSyntax(String sel, boolean von) {
        if (sel == null) {
            return null; // leerer Vontext => leerer Ausdruck => alles
        }
        String trimmedSel = sel.trim();
        if (trimmedSel.startsWith("-") || trimmedSel.startsWith("+")) {
            return checkVariable(trimmedSel, von);
        } else if (von && isMessjahr(trimmedSel)) {
            return checkMessjahr(trimmedSel);
        } else {
            if (von) {
                // Input with neither '.' nor ',' is treated as a calendar year; any separator
                // makes it a full date.
                int pos = trimmedSel.indexOf('.');
                if (pos == -1) {
                    // kein Punkt vorhanden, versuche Zahl
                    pos = trimmedSel.indexOf(',');
                }
                if (pos == -1) {
                    return checkKalenderjahr(trimmedSel);
                }
            }
            return checkDatum(trimmedSel, von);
        }
    }

    /**
     * Check if a given string is a date selection.
     * @param sel the string to check
     * @return {@code true} if the string is a measurement year or a calendar year, {@code false} otherwise
     */
    public static boolean isRange(String sel) {
        if (StringUtils.isEmpty(sel)) {
            return false;
        }
        if (isMessjahr(sel)) {
            return checkMessjahr(sel) == null;
        } else if (Character.isDigit(sel.charAt(0))) {
            return checkKalenderjahr(sel) == null;
        }
        return false;
    }

    /** Check the syntax of a date variable (starting with {@code +} or {@code -}). */
    private static String checkVariable(String sel, boolean von) {
        Stream str = new Stream("dp");
        str.parse(sel);
        Symbol sym = str.getResetSym();
        if (von) {
            // On the Von side a leading symbol of type 18 only marks the bound as exclusive, so it
            // is skipped before the rest is parsed; the Bis side does the same with type 17.
            // resolveVariable has to treat these markers the same way.
            if (sym.getType() == 18) {
                str.nextSymbol();
            }
        } else {
            if (sym.getType() == 17) {
                str.nextSymbol();
            }
        }
        try {
            DateParser.parseCheck(str);
            return null;
        } catch (LexException exc) {
            LOGGER.debug("", exc);
            return "ungültige Datums-Variable";
        }
    }

    /** Check if the string is a valid measurement year. */
    private static String checkMessjahr(String toCheck) {
        return checkIntegerWithSize(toCheck, 5, 3);
    }

    /** Check if the string is a valid calendar year. */
    private static String checkKalenderjahr(String toCheck) {
        if (!StringUtils.isNumeric(toCheck)) {
            return INVALID_SELECTION_FORMAT;
        }
        return checkIntegerWithSize(toCheck, 4, 2);
    }

    /**
     * Check if a string is a valid integer.
     * @param toCheck a string to check
     * @param allowedSize a typical size for the string, which makes it a valid integer with one character denoting the type
     * @param alternativeAllowedSize another valid size
     * @return {@code null} if the string is a valid integer, an error message otherwise
     */
    private static String checkIntegerWithSize(String toCheck, int allowedSize, int alternativeAllowedSize) {
        int length = toCheck.length();
        // Only two lengths are accepted; for measurement years, 5 covers "M2023" and 3 covers
        // "M23".
        if ((length == allowedSize) || (length == alternativeAllowedSize)) {
            try {
                // The first character is skipped as a type marker; checkKalenderjahr checks
                // separately that a calendar year holds only digits.
                Integer.parseInt(toCheck.substring(1));
            } catch (NumberFormatException ignored) {
                Loggers.logIgnoredThrowable(LOGGER, ignored);
                return INVALID_SELECTION_FORMAT;
            }
        } else {
            return INVALID_SELECTION_FORMAT;
        }
        return null;
    }

    /** Check if a string is a valid date. */
    private static String checkDatum(String sel, boolean von) {
        if (!von) {
            // A Bis term must not look like a plain year or measurement year, because year ranges
            // are derived from the Von term alone.
            if ((checkMessjahr(sel) == null) || (checkKalenderjahr(sel) == null)) {
                return INVALID_SELECTION_FORMAT;
            }
        }
        // The result is thrown away; the call serves only to let parseDate reject the input.
        ColumnDescDate.parseDate(sel);
        return null;
    }

    /** Convert a date value to the dialog representation. */
    public static void convert4Dialog(DateValue dateValue, boolean von) {
        if (dateValue == null) {
            return; // Leerer String => leerer Ausdruck => alle Daten
        }
        String sel = von ? dateValue.getVon() : dateValue.getBis();
        if (sel == null) {
            return;
        }
        sel = sel.trim();
        // An empty string after trimming throws here, so callers must pass null rather than blank
        // text to select everything.
        switch (sel.charAt(0)) {
            case '-', '+', '>', '<' -> {
                // ">datum" etc. OK, nichts umwandeln
            }
            default -> {
                if (von && isMessjahr(sel)) {
                    convertMessjahr(dateValue, von);
                } else {
                    if (von) {
                        int pos = sel.indexOf('.');
                        if (pos == -1) {
                            // kein Punkt vorhanden, versuche Zahl
                            pos = sel.indexOf(',');
                        }
                        if (pos == -1) {
                            convertKalenderjahr(dateValue, von);
                            break;
                        }
                    }
                    convertDatum(dateValue, von);
                }
            }
        }
    }

    /** Convert a measurement year to the dialog representation. */
    private static void convertMessjahr(DateValue dateValue, boolean von) {
        if (!von) {
            // "Bis"-Datum wird vom "Von"-Datum abgeleitet => hier nichts tun
            return;
        }
        String sel = dateValue.getVon();
        int messjahr = Integer.parseInt(sel.substring(1));
        // A short form such as "M23" holds a two-digit year: values below 45 become 20xx (23 gives
        // 2023) and the rest become 19xx (87 gives 1987). The five-character form "M2023" is taken
        // as written.
        if (sel.length() < 5) {
            if (messjahr < 45) {
                messjahr += 2000;
            } else {
                messjahr += 1900;
            }
        }
        Date[] dates = Messjahr.getDates(messjahr);
        // Subtracting one second turns the end bound into the last second still inside the year,
        // matching the 23:59:59 end used for calendar years.
        dates[1] = new Date(dates[1].getTime() - 1000L);
        dateValue.setDateVon(dates[0]);
        dateValue.setDateBis(dates[1]);
    }

    /** Convert a calendar year to the dialog representation. */
    private static void convertKalenderjahr(DateValue dateValue, boolean von) {
        if (!von || (dateValue.getVon() == null)) {
            // "Bis"-Datum wird vom "Von"-Datum abgeleitet, nichts zu tun
            return; // Leerer String => leerer Ausdruck => alle Daten
        }
        String sel = dateValue.getVon();
        int kalenderjahr = Integer.parseInt(sel);
        // A two-digit calendar year uses the same pivot as the measurement year: "44" gives 2044,
        // while "45" gives 1945.
        if (sel.length() < 4) {
            if (kalenderjahr < 45) {
                kalenderjahr += 2000;
            } else {
                kalenderjahr += 1900;
            }
        }
        dateValue.setDateVon(Date.from(LocalDateTime.of(kalenderjahr, 1, 1, 0, 0, 0).atZone(ZoneId.systemDefault()).toInstant()));
        dateValue.setDateBis(Date.from(LocalDateTime.of(kalenderjahr, 12, 31, 23, 59, 59).atZone(ZoneId.systemDefault()).toInstant()));
    }

    /** Convert a date to the dialog representation. */
    private static void convertDatum(DateValue dateValue, boolean von) {
        if (von) {
            dateValue.setVon(ColumnDescDate.parseDate(dateValue.getVon()));
        } else {
            dateValue.setBis(ColumnDescDate.parseDate(dateValue.getBis()));
        }
    }

    /** Convert the dialog representation of a date value to its selection representation. */
    public static void convert2Select(ViewContext context, DateValue value, boolean sqlTerm, Result res) {
        // The order matters: myIncluded reflects the last term converted, so it has to be copied
        // into the result before the Bis term is converted and overwrites it.
        res.setDatumVon(convert2SelectTerm(context, value.getVon(), true, sqlTerm));
        res.setVonIncluded(myIncluded);
        res.setDatumBis(convert2SelectTerm(context, value.getBis(), false, sqlTerm));
        res.setBisIncluded(myIncluded);
    }

    /** Convert a single date selection string to its selection representation. */
    public static void convert2Select(ViewContext ctx, String value, boolean sqlTerm, Result res) {
        DateValue dateValue = new DateValue();
        dateValue.setVon(value);
        dateValue.setBis(null);
        // The single value is treated as a Von term, so a year or measurement year fills both date
        // bounds of dateValue.
        convert4Dialog(dateValue, true);
        convert2Select(ctx, dateValue, sqlTerm, res);
    }

    /**
     * Convert the dialog representation of a date term to its selection representation.
     * @param sel a dialog representation of a date selection
     * @param sqlTerm whether to return an SQL term instead of a date string
     * @return the selection representation
     */
    static String convert2SelectTerm(ViewContext context, String sel, boolean von, boolean sqlTerm) {
        myIncluded = true;
        if (sel == null) {
            return null; // Leerer String => leerer Ausdruck
        }
        sel = sel.trim();
        String s;
        switch (sel.charAt(0)) {
            case '-', '+', '>', '<' -> s = resolveVariable(context, sel, von, sqlTerm);
            // Single quotes are doubled so the literal stays one SQL string; the format expects
            // dd.mm.yyyy hh24:mi:ss.
            default -> s = sqlTerm ? "to_date('" + sel.replace("'", "''") + "','dd.mm.yyyy hh24:mi:ss')" : sel;
        }
        return s;
    }

    /** Resolve the value of a date variable. */
    static String resolveVariable(ViewContext context, String variable, boolean von, boolean sqlTerm) {
        Stream dateValueStream = new Stream("dp");
        dateValueStream.parse(variable);
        Symbol sym = dateValueStream.getResetSym();
        if (von) {
            if (sym.getType() == 18) {
                myIncluded = false;
                dateValueStream.nextSymbol();
            } else {
                myIncluded = true;
            }
        } else {
            if (sym.getType() == 17) {
                myIncluded = false;
                dateValueStream.nextSymbol();
            } else {
                myIncluded = true;
            }
        }
        try {
            StringBuilder dateValue = new StringBuilder();
            PARSER.parse(dateValueStream, dateValue);
            // With sqlTerm the parsed expression is returned unevaluated for embedding; otherwise
            // the database evaluates it once and returns it as a formatted date string.
            return sqlTerm ? dateValue.toString()
                    : SqlExecutor.selectSingleValue(context,
                    "select to_char(" + dateValue + ",'dd.mm.yyyy hh24:mi:ss') from dual",
                    String.class);
        } catch (LexException | SQLException exc) {
            LOGGER.debug("", exc);
            return null;
        }
    }

    static boolean isIncluded() {
        return myIncluded;
    }

    /** Check if a string starts with 'm' or 'M'. */
    private static boolean isMessjahr(String selectValue) {
        return Strings.startsWithIgnoreCase(selectValue, "m");
    }


    public static final class Result {
        private String datumVon;
        private boolean vonIncluded;

        private String datumBis;
        private boolean bisIncluded;

        public boolean isBisIncluded() {
            return this.bisIncluded;
        }
        void setBisIncluded(boolean bisIncluded) {
            this.bisIncluded = bisIncluded;
        }
        public String getDatumBis() {
            return this.datumBis;
        }
        void setDatumBis(String datumBis) {
            this.datumBis = datumBis;
        }
        public boolean isVonIncluded() {
            return this.vonIncluded;
        }
        void setVonIncluded(boolean vonIncluded) {
            this.vonIncluded = vonIncluded;
        }
        public String getDatumVon() {
            return this.datumVon;
        }
        void setDatumVon(String datumVon) {
            this.datumVon = datumVon;
        }
    }
}
