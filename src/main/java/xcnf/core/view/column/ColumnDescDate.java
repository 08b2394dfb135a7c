package xcnf.core.view.column;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.parser.DateTermParser;
import xcnf.core.parser.LexException;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.parser.XmlIn;
import xcnf.core.util.Dates;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.LegacyDateEditor;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.FormattingDateRenderer;
import xcnf.core.view.column.renderer.LegacyDateRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.DateSelect;
import xcnf.core.view.select.SelectDateField;

/**
 * Column for date and timestamp values, rendered with or without time and stored as database date
 * literals.
 */
public class ColumnDescDate extends AbstractColumnDesc
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ColumnDescDate.class);
    /**
     * Year range accepted by parse; years outside it are rejected before a Calendar is built.
     */
    private static final int ORACLE_YEAR_MIN = -4713;
    private static final int ORACLE_YEAR_MAX = 9999;
    private static final int MAX_MONTH = 12;
    private static final int MAX_DAY = 31;
    private static final int MAX_DAY_FEB = 29;
    private static final int MAX_DAY_APR = 30;
    /**
     * The hour check allows 24, which Calendar rolls over into the next day at 00.
     */
    private static final int MAX_HOUR = 24;
    private static final int MAX_MINUTE = 59;
    private static final int MAX_SECOND = 59;
    /**
     * Vendor-specific SQL type codes for timestamps with time zone and with local time zone,
     * accepted by check.
     */
    private static final int ORACLE_TS_TIMEZONE_TYPE = -101;
    private static final int ORACLE_TS_LOCALZONE_TYPE = -102;

    /**
     * Each format is created lazily and once per column; SimpleDateFormat is not thread-safe, so
     * one instance should not be shared across threads.
     */
    private final Supplier<SimpleDateFormat> sqlTZFormat = Suppliers.memoize(() ->
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS XXX", XCNFSettings.getInstance().getFormatLocale()));

    private final Supplier<SimpleDateFormat> sqlTSFormat = Suppliers.memoize(() ->
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", XCNFSettings.getInstance().getFormatLocale()));

    private final Supplier<SimpleDateFormat> sqlDateFormat = Suppliers.memoize(() ->
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", XCNFSettings.getInstance().getFormatLocale()));

    /**
     * date type: specifies whether or not the time element of datetime will be used.
     */
    protected boolean myDateOnly;

    /**
     * Stored and compared in equals, but not otherwise used in the code shown.
     */
    protected boolean myDateBis;

    /**
     * cached date pattern for formatting of non-null dates
     */
    protected DateFormat myDateFormat;

    public ColumnDescDate() {
        this(null);
    }

    public ColumnDescDate(String columnName) {
        super(columnName);
    }

    /**
     * Sets the renderer with the appropriate arguments.
     * @param dateOnly do we display dates without time?
     */
    public ColumnDescDate(boolean dateOnly) {
        setDateOnly(dateOnly);
    }

    @Override
    public final Class<Date> getColumnClass() {
        return Date.class;
    }

    @Override
    public void parseParams() {
        // Only the token list in typeParams is read here; a null result from parseClasses means
        // there are no parameters.
        final String params = parseClasses();

        if (params == null) {
            return;
        }

        final StringTokenizer tokenizer = new StringTokenizer(typeParams);
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            if ("dateOnly".equals(token)) {
                myDateOnly = true;
                // An explicit 'f' pattern parsed earlier wins; dateOnly only installs the
                // dd.MM.yyyy renderer if none exists.
                if (getCellRenderer() == null) {
                    setCellRenderer(new FormattingDateRenderer("dd.MM.yyyy"));
                    myDateFormat = ((FormattingDateRenderer) getCellRenderer()).getDateFormat();
                }
            } else if ("dateBis".equals(token)) {
                myDateBis = true;
            }
        }
    }

    @Override
    protected void parseSpecificClass(char tag, String pattern) {
        if (tag == 'f') {
            // The cached format is taken from the renderer, so formatValue and the display use the
            // same pattern.
            setCellRenderer(new FormattingDateRenderer(pattern));
            myDateFormat = ((FormattingDateRenderer) getCellRenderer()).getDateFormat();
        }
    }

    @Override
    public boolean check() {
        return sqlType == Types.TIMESTAMP || sqlType == Types.DATE || sqlType == ORACLE_TS_TIMEZONE_TYPE || sqlType == ORACLE_TS_LOCALZONE_TYPE;
    }

    @Override
    public MaskField createSelectField() {
        final SelectDateField selectField = new SelectDateField();
        selectField.setMultipleEdit(true);
        selectField.setSelectMode(true);
        return selectField;
    }

    @Override
    public String xmlType() {
        return "Date";
    }

    @Override
    public Editor<?> newEditor() {
        return new LegacyDateEditor<>().getEditor(getViewContext(), "");
    }

    @Override
    public Editor<?> newSelectEditor() {
        return newEditor();
    }

    @Override
    public Object getResultSetValue(ResultSet resultSet, int columnIndex) throws SQLException {
        // The column is always read as a timestamp, so DATE columns keep their time part as well.
        return loadValue(Dates.toDate(resultSet.getTimestamp(columnIndex)));
    }

    /**
     * Check if the contents of the data is legal for this kind of column.
     * @param value the data.
     * @throws IllegalArgumentException if data are not plausible.
     */
    @Override
    public Object loadValue(Object value) {
        if ((value != null) && !(value instanceof Date)) {
            throw new IllegalArgumentException("data value with unexpected type encountered: " + value.getClass());
        }
        return value;
    }

    /**
     * Return the value converted to database.
     * @param value the value for conversion.
     */
    @Override
    public String getStoreValueFor(Object value) {
        // Returns the SQL keyword null rather than a Java null, ready to splice into a statement.
        if (value == null) {
            return "null";
        }
        final Calendar cal = Calendar.getInstance();
        cal.setTime((Date) value);
        return getSQLDate(cal);
    }

    /**
     * @return the date translated to an SQL expression matching the column's SQL type.
     * @param calendar the date.
     */
    private String getSQLDate(Calendar calendar) {
        final String s;

        // The SQL function and mask must match the Java pattern used for each type; for example
        // 2024-03-05 14:07:09.120 +01:00 goes with 'YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM'.
        switch (sqlType) {
            case ORACLE_TS_LOCALZONE_TYPE:
                s = "CAST(TO_TIMESTAMP_TZ('" + formatTZ(calendar.getTime())
                        + "', 'YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM') AS TIMESTAMP WITH LOCAL TIME ZONE)";
                break;
            case ORACLE_TS_TIMEZONE_TYPE:
                s = "TO_TIMESTAMP_TZ('" + formatTZ(calendar.getTime())
                        + "', 'YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM')";
                break;
            case Types.TIMESTAMP:
                s = "to_timestamp('" + sqlTSFormat.get().format(calendar.getTime())
                        + "', 'yyyy-mm-dd hh24:mi:ss.ff3')";
                break;
            case Types.DATE:
            // Unknown types fall back to a second-precision to_date literal, dropping
            // milliseconds.
            default:
                s = "to_date('" + sqlDateFormat.get().format(calendar.getTime())
                        + "', 'yyyy-mm-dd hh24:mi:ss')";
                break;
        }
        return s;
    }

    /**
     * @return the date with the offset written as +HH:MM, also for a zero offset.
     * @param date the date.
     */
    private String formatTZ(Date date) {
        final String s = sqlTZFormat.get().format(date);
        return s.endsWith("Z") ? s.substring(0, s.length() - 1) + "+00:00" : s;
    }

    /**
     * Converts the entered text to a date.
     * @param value the text.
     * @throws ParseException if the text isn't a valid date.
     * @see #parse(String)
     */
    @Override
    public Object parseValue(Object value) throws ParseException {
        // Throws ClassCastException when given anything other than a String or null.
        final String dateText = (String) value;
        return parse(dateText);
    }

    /**
     * Check if a given value may be stored in this column. If data should not
     * be accepted then a <code>ParseException</code> with appropriate message
     * is thrown.
     * @param value the value to be checked.
     * @return the unchanged value.
     * @throws ParseException if the value isn't a valid date.
     */
    @Override
    public Object checkValue(Object value) throws ParseException {
        validate(value);
        return value;
    }

    /**
     * Validation of an entered text, type String is required.
     * @param value the (user) String value.
     * @throws ParseException if validation fails.
     * @see #parse(String)
     */
    private void validate(Object value) throws ParseException {
        parseValue(value);
    }

    /**
     * Parses an input String of the form day.month.year with optional time
     * hour:minute:second to a java date. Two digit years below 45 are taken
     * as 20xx, from 45 to 99 as 19xx.
     * @param date entry
     * @return Date, or null if the text is empty.
     * @throws ParseException if date format is invalid or the date doesn't
     * exist.
     * @see #validate(Object)
     */
    public static Date parse(String date) throws ParseException {
        // Accepts day.month.year with an optional time, for example "5.3.24 14:07" gives 5 March
        // 2024 14:07:00.
        if ((date == null) || date.isEmpty()) {
            return null;
        }

        // symbol types delivered by the parser's Stream: 4 is a number, 38 the end of input
        final Stream str = new Stream("");
        str.parse(date);
        Symbol sym = str.nextSymbol();
        int day;
        int month;
        int year;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (sym.getType() == 4) {
            day = Integer.parseInt(sym.getValue());
        } else {
            throw newParseException();
        }
        sym = str.nextSymbol();
        // Type 19 or 16 is accepted as the separator between date parts; anything else rejects the
        // input.
        if ((sym.getType() == 19) || (sym.getType() == 16)) {
            // separator between day and month
        } else {
            throw newParseException();
        }
        sym = str.nextSymbol();
        if (sym.getType() == 4) {
            month = Integer.parseInt(sym.getValue());
        } else {
            throw newParseException();
        }
        sym = str.nextSymbol();
        if ((sym.getType() == 19) || (sym.getType() == 16)) {
            // separator between month and year
        } else {
            throw newParseException();
        }
        sym = str.nextSymbol();
        if (sym.getType() == 4) {
            year = Integer.parseInt(sym.getValue());
        } else {
            throw newParseException();
        }
        // specify the century for two digit years
        if (year < 45) {
            year = year + 2000;
        }
        if ((year >= 45) && (year < 100)) {
            year = year + 1900;
        }
        sym = str.nextSymbol();
        // Type 16 may separate the date from the time; it is optional.
        if (sym.getType() == 16) {
            // separator between date and time
            sym = str.nextSymbol();
        }
        if (sym.getType() == 4) {
            // time may or may not be specified
            hour = Integer.parseInt(sym.getValue());
            sym = str.nextSymbol();
            // Type 20 or 16 separates the time parts; minutes and seconds are optional, so a bare
            // hour is valid.
            if ((sym.getType() == 20) || (sym.getType() == 16)) {
                // hh:mm
                sym = str.nextSymbol();
                if (sym.getType() == 4) {
                    minute = Integer.parseInt(sym.getValue());
                } else {
                    throw newParseException();
                }
                sym = str.nextSymbol();
                if ((sym.getType() == 20) || (sym.getType() == 16)) {
                    // hh:mm:ss
                    sym = str.nextSymbol();
                    if (sym.getType() == 4) {
                        second = Integer.parseInt(sym.getValue());
                    } else {
                        throw newParseException();
                    }
                    sym = str.nextSymbol();
                }
            }
        }
        // Trailing symbols after the last accepted part make the whole text invalid.
        if (sym.getType() != 38) {
            throw newParseException();
        }
        if ((month < 1) || (month > MAX_MONTH)) {
            throw newParseException();
        }
        // The month test repeats the one above; the year range is the new check here.
        if ((year < ORACLE_YEAR_MIN) || (year > ORACLE_YEAR_MAX) || (month < 1)
            || (month > 12))
        {
            throw newParseException();
        }
        int maxDay = MAX_DAY;
        // February allows 29 here; whether the year is a leap year is checked after the Calendar
        // is built.
        switch (month) {
            case 2:
                maxDay = MAX_DAY_FEB;
            break;
            case 4:
            case 6:
            case 9:
            case 11:
                maxDay = MAX_DAY_APR;
            break;
            default:
        }
        if ((day < 1) || ((day > maxDay)
            || (hour < 0) || hour > MAX_HOUR))
        {
            throw newParseException();
        }
        if ((minute < 0) || (minute > MAX_MINUTE) || (second < 0)
            || (second > MAX_SECOND))
        {
            throw newParseException();
        }
        // Calendar.getInstance is lenient and uses the default time zone, so an invalid 29
        // February shifts into March instead of failing.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Milliseconds are cleared so equal input texts give equal Date values.
        cal.clear(Calendar.MILLISECOND);
        if ((month == 2) && (day == 29)) {
            // a 29th of February outside a leap year rolls over into March (January = 0)
            final int ddd = cal.get(Calendar.MONTH);
            if (ddd > (month - 1)) {
                throw newParseException("29. Feb. nicht in " + year);
            }
            // check again after a format and parse round trip
            final String tmpStr = XCNFSettings.getDateTimeFormat().format(cal.getTime());
            final Date tmpDate = XCNFSettings.getDateTimeFormat().parse(tmpStr);
            final Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(tmpDate);
            final int tmpMonth = tmpCal.get(Calendar.MONTH);
            if (tmpMonth > (month - 1)) {
                throw newParseException("29. Feb. nicht in " + year);
            }
        }
        return cal.getTime();
    }

    private static ParseException newParseException() {
        // The messages are in German and are shown to users.
        return newParseException("ung\u00fcltiges Datum");
    }

    private static ParseException newParseException(String msg) {
        return new ParseException(msg, -1);
    }

    /**
     * Formats a date with the column's date format.
     * @param value the value to convert.
     * @return the string.
     */
    @Override
    public String formatValue(Object value) {
        if (!(value instanceof Date)) {
            return Objects.toString(value, "");
        }
        // The format is chosen on first use and cached, so changing dateOnly later does not change
        // formatting.
        if (myDateFormat == null) {
            myDateFormat = myDateOnly
                    ? XCNFSettings.getDateFormat()
                    : XCNFSettings.getDateTimeFormat();
        }
        return myDateFormat.format((Date) value);
    }

    /**
     * @param value the value to convert.
     * @return the string.
     */
    public String valueForEdit(Object value) {
        return formatValue(value);
    }

    /**
     * Converts the date to a string in the set date-time format.
     * @param value the date.
     * @return the string.
     */
    public static String formatDateValue(Object value) {
        // Throws ClassCastException for non-Date values.
        return (value != null
            ? XCNFSettings.getDateTimeFormat().format((Date) value)
            : "");
    }

    /**
     * Converts a string to date.
     * @param value the date entry.
     * @return the date.
     */
    @Override
    public Object loadInitialValue(Object value) {
        // Blank text and non-String values give null instead of an error.
        if (!(value instanceof String) || ((String) value).isBlank()) {
            return null;
        }
        try {
            // parseDate returns an error text on bad input; parsing that text fails and becomes
            // IllegalArgumentException.
            final String dateValue = parseDate((String) value);
            return XCNFSettings.getDateTimeFormat().parse(dateValue);
        }
        catch (ParseException exc) {
            throw new IllegalArgumentException(getColumnName() + ": can't parse " + value + " as Date", exc);
        }
    }

    /**
     * Bad or unparsable input gives null; the ParseException is logged and not thrown.
     */
    public static Object parseDateValue(Object value) {
        if (value == null) {
            return null;
        }
        try {
            final String dateValue = parseDate((String) value);
            return XCNFSettings.getDateTimeFormat().parse(dateValue);
        }
        catch (ParseException ignored) {
            Loggers.logIgnoredThrowable(LOGGER, ignored);
        }
        return null;
    }

    /**
     * Converts a string to date.
     * @param value the date entry.
     * @return the date.
     */
    @Override
    public Object silentlyLoadInitialValue(Object value) throws ParseException {
        if (value == null) {
            return null;
        }
        // An invalid date still throws ParseException, because parseDate returns its error text
        // and the format cannot parse it.
        final String dateValue = parseDate((String) value);
        if (dateValue == null) {
            return null;
        }
        return XCNFSettings.getDateTimeFormat().parse(dateValue);
    }

    /**
     * Converts the transferred String to date and then back to String.
     * If the parsing breaks, an error message is returned instead.
     * @param dateText the String entry.
     * @return String with date or error message.
     * @see #parse(String)
     */
    public static String parseDate(String dateText) {
        if (Strings.isNullOrEmpty(dateText)) {
            return null;
        }
        try {
            final Date date = parse(dateText);
            return XCNFSettings.getDateTimeFormat().format(date);
        }
        catch (ParseException exc) {
            Loggers.logHandledThrowable(LOGGER, exc);
            // Callers get this message text instead of an exception, so the result must not be
            // taken as a formatted date.
            return "Ung\u00fcltiges Datumsformat!";
        }
    }

    @Override
    protected String getSelectValueToStore() {
        final Object selectValue = getSelectValue();
        // A range is stored as <von>...</von><bis>...</bis>, with an empty element for an open
        // end; loadSelectValue reads this form back.
        if (selectValue instanceof DateValue) {
            final StringBuilder valueBuilder = new StringBuilder();
            final DateValue dateValue = (DateValue) selectValue;
            valueBuilder.append("<von>");
            if (dateValue.getVon() != null) {
                valueBuilder.append(dateValue.getVon());
            }
            valueBuilder.append("</von>");
            valueBuilder.append("<bis>");
            if (dateValue.getBis() != null) {
                valueBuilder.append(dateValue.getBis());
            }
            valueBuilder.append("</bis>");
            return valueBuilder.toString();
        }
        if (selectValue instanceof Date) {
            return formatValue(selectValue);
        }
        return super.getSelectValueToStore();
    }

    /**
     * Receives the saved modifier, using NORMAL in place of NONE.
     * @param csm the saved criteria model.
     * @param index index.
     * @return the modifier.
     */
    @Override
    protected Modifier recieveModifier(CriteriaSaveModel csm, int index) {
        final Modifier modifier = super.recieveModifier(csm, index);
        // Date criteria saved with NONE are loaded as NORMAL.
        return (modifier == Modifier.NONE) ? Modifier.NORMAL : modifier;
    }

    /**
     * @param value the value.
     * @return <code>true</code> if the stored range couldn't be read.
     */
    @Override
    public boolean loadSelectValue(String value) {
        final XmlIn xmlIn;
        String tag;

        if (value == null) {
            setSelectValue(null);
            return false;
        }
        xmlIn = new XmlIn(value);
        tag = xmlIn.nextStartTag();

        // Text without a start tag is a plain criterion, kept as it is.
        if (tag == null) {
            setSelectValue(value);
            return false;
        }

        try {
            final DateValue dateValue = new DateValue();
            dateValue.setVon(xmlIn.readContents());
            // Empty bounds become null, matching the empty elements that getSelectValueToStore
            // writes for open ends.
            if (dateValue.getVon().isEmpty()) {
                dateValue.setVon(null);
            }
            xmlIn.nextEndTag();

            xmlIn.nextStartTag();
            dateValue.setBis(xmlIn.readContents());
            if (dateValue.getBis().isEmpty()) {
                dateValue.setBis(null);
            }
            setSelectValue(dateValue);

            return false;
        }
        catch (Exception exc) {
            // Any malformed range clears the criterion; the true result tells the caller that
            // loading failed.
            Loggers.logHandledThrowable(LOGGER, exc);

            setSelectValue(null);
        }

        return true;
    }

    /**
     * @return the query for the current select value.
     * @throws LexException if there are serious errors in parsing.
     */
    @Override
    protected Condition getSelectTerm() throws LexException {
        return getSqlForSelectValue(getSelectValue());
    }

    protected final Condition getSqlForSelectValue(Object selectValue) throws LexException {
        final ViewContext ctx = getViewContext();

        if (selectValue instanceof DateValue) {
            final DateSelect.Result selectResult = new DateSelect.Result();
            DateSelect.convert2Select(ctx, (DateValue) selectValue, true, selectResult);
            return getSqlRange(selectResult);
        }

        // Any other select value is read through its text form, so a null value throws
        // NullPointerException here.
        final String sql = selectValue.toString();
        if (DateSelect.isRange(sql)) {
            final DateSelect.Result selectResult = new DateSelect.Result();
            DateSelect.convert2Select(ctx, sql, true, selectResult);
            return getSqlRange(selectResult);
        }

        return DateTermParser.parseCondition(getColumnSQL(), sql, myDateOnly);
    }

    /**
     * @param selectResult the date select result.
     * @return Creates SQL conditions for a range query from and / or until.
     */
    private Condition getSqlRange(final DateSelect.Result selectResult) {
        final String col = getColumnSQL();
        final String von = selectResult.getDatumVon();
        final boolean vonIncluded = selectResult.isVonIncluded();
        final String bis = selectResult.getDatumBis();
        final boolean bisIncluded = selectResult.isBisIncluded();

        // The column sits on the right of the lower bound, so an included bound gives "von <=
        // col".
        final String lower = vonIncluded ? " <= " : " < ";
        final String upper = bisIncluded ? " <= " : " < ";

        String sql;
        // With no bounds, col = col matches every row except those where the column is null.
        if ((von == null) && (bis == null)) {
            //Every date
            sql = col + " = " + col;
        } else if (von != null) {
            sql = von + lower + col;
            if (bis != null) {
                sql += " and " + col + upper + bis;
            }
        } else {
            sql = col + upper + bis;
        }

        return Condition.of(sql);
    }

    /**
     * If not already set, get the cellRenderer / create one.
     * @return the new or existing renderer.
     */
    @Override
    public CellRenderer getRenderer() {
        if (getCellRenderer() == null) {
            setCellRenderer(new LegacyDateRenderer(myDateOnly));
        }
        return getCellRenderer();
    }

    /**
     * @return <code>true</code> if date only.
     */
    public boolean isDateOnly() {
        return myDateOnly;
    }

    public final void setDateOnly(boolean dateOnly) {
        // The renderer is replaced only when none exists or the flag changes, so a custom renderer
        // survives setting the same value.
        if ((getCellRenderer() == null) || (myDateOnly != dateOnly)) {
            setCellRenderer(new LegacyDateRenderer(dateOnly));
        }
        myDateOnly = dateOnly;
    }

    public void setDateBis(boolean dateBis) {
        myDateBis = dateBis;
    }

    public boolean isDateBis() {
        return myDateBis;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        final ColumnDescDate that = (ColumnDescDate) object;
        // The cached format is part of equality, so two otherwise equal columns differ after only
        // one has formatted a value.
        return (Objects.equals(myDateOnly, that.myDateOnly)
            && Objects.equals(myDateBis, that.myDateBis)
            && Objects.equals(myDateFormat, that.myDateFormat)
        ) && super.equals(object);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(myDateOnly, myDateBis, myDateFormat);
    }
}
