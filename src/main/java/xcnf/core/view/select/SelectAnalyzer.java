/*
 * Works out whether the current selection of a view limits a date range, and reports it in a
 * DateSelect.Result as from and to texts with inclusion flags. Enabled date columns are tried
 * first. A column's select value may be a range expression, a single date, one or two comparison
 * bounds joined by and/or, a comparison with a variable, or a DateValue, and the text is read as
 * one of these forms in turn. A negated column's interval is turned into its complement, and an
 * interval that verifyInterval finds empty or unparseable is passed over. Enabled selectors follow
 * and are read by reflection.
 */
package xcnf.core.view.select;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.DateValue;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.model.ViewModel;

public final class SelectAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectAnalyzer.class);

    /**
     * Comparison codes produced by getType from the operator at the start of a select text;
     * UNKNOWN means the text did not start with '<', '>' or '='.
     */
    private static final int UNKNOWN = 0;
    private static final int EQUAL = 1;
    private static final int LESS = 2;
    private static final int LESS_EQUAL = 3;
    private static final int GREATER = 4;
    private static final int GREATER_EQUAL = 5;

    /**
     * Joining keywords between two bounds, matched with case-sensitive startsWith on the trimmed
     * text after the first bound.
     */
    private static final String AND = "and";
    private static final String OR = "or";

    private SelectAnalyzer() {
    }

    /**
     * Returns true as soon as one enabled date column yields a date interval that can hold (open
     * or not empty), or an enabled selector yields a bound. The result object is reused and
     * overwritten for each candidate, so after a true return it holds that interval's bounds.
     */
    public static boolean hasDateInterval(final ViewModel viewModel, final int[] columns, final DateSelect.Result result)
            throws NoSuchFieldException, IllegalAccessException {
        // Entries of columns index straight into the full descriptor array, so each must lie
        // within its bounds.
        final AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
        for (final int column : columns) {
            if (initCdInterval(cds[column], result)) {
                // Negation takes the complement by swapping sides and flipping inclusion; for
                // example '>= X' (from X included, to null) becomes from null and to X excluded,
                // that is '< X', and a side that turns null stays excluded.
                if (cds[column].selectNegated) {
                    final String vonTemp = result.getDatumVon();
                    final boolean vonTempInclude = result.isVonIncluded();
                    result.setDatumVon(result.getDatumBis());
                    result.setVonIncluded(result.getDatumVon() != null && !result.isBisIncluded());
                    result.setDatumBis(vonTemp);
                    result.setBisIncluded(result.getDatumBis() != null && !vonTempInclude);
                }
                // A true check means the interval is empty or unparseable, so the loop goes on to
                // the next column.
                if (!verifyInterval(result)) {
                    return true;
                }
            }
        }
        // Selectors are reached only when no date column gave a usable interval; each enabled
        // selector with a value clears and refills result.
        final SelectorDesc[] selectorDescs = viewModel.getAllSelectorDescs();
        for (final SelectorDesc selctorDesc : selectorDescs) {
            if (hasSelectorDescInterval(selctorDesc, result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the interval can hold no instant or cannot be checked: from after to,
     * equal bounds with either side excluded, or text that does not parse. A missing side makes
     * the interval open, so false. Example: from = to = T, both included, gives cmp 0 and false, a
     * single instant.
     */
    private static boolean verifyInterval(final DateSelect.Result result) {
        if (result.getDatumVon() == null || result.getDatumBis() == null) {
            return false;
        }

        try {
            final Date von = XCNFSettings.getDateTimeFormat().parse(result.getDatumVon());
            final Date bis = XCNFSettings.getDateTimeFormat().parse(result.getDatumBis());
            final int cmp = von.compareTo(bis);
            return (cmp == 0 && (!result.isVonIncluded() || !result.isBisIncluded())) || (cmp > 0);
        } catch (final ParseException exc) {
            LOGGER.debug("", exc);
            return true;
        }
    }

    /**
     * Fills res from one date column's select value and returns whether at least one side was
     * found. res is cleared first so bounds from an earlier column never carry over; a DateValue
     * goes to getRange, a String through the text forms.
     */
    private static boolean initCdInterval(final AbstractColumnDesc columnDesc, final DateSelect.Result res) {
        if (res == null || !(columnDesc instanceof ColumnDescDate) || !columnDesc.isSelectEnabled() || columnDesc.getSelectValue() == null) {
            return false;
        }

        res.setDatumVon(null);
        res.setVonIncluded(false);
        res.setDatumBis(null);
        res.setBisIncluded(false);

        if (columnDesc.getSelectValue() instanceof String) {
            String sel = (String) columnDesc.getSelectValue();
            sel = sel.trim();
            if (DateSelect.isRange(sel)) {
                DateSelect.convert2Select(columnDesc.getViewContext(), sel, false, res);
            } else {
                try {
                    // A plain date becomes a closed one-instant interval; dateOnly is switched off
                    // while formatting so the stored text takes the full form that verifyInterval
                    // parses with the date-time format, then restored.
                    final Date date = (Date) columnDesc.silentlyLoadInitialValue(sel);
                    final ColumnDescDate dcd = (ColumnDescDate) columnDesc;
                    final boolean save = dcd.isDateOnly();
                    dcd.setDateOnly(false);
                    res.setDatumVon(dcd.formatValue(date));
                    res.setVonIncluded(true);
                    res.setDatumBis(res.getDatumVon());
                    res.setBisIncluded(true);
                    dcd.setDateOnly(save);
                } catch (final Exception exc) {
                    LOGGER.debug("", exc);
                    // hasDateInterval may have set one side before rejecting the text, so res is
                    // cleared again before the variable form is tried; if that also fails, res
                    // stays empty and the method returns false.
                    if (!hasDateInterval(sel, columnDesc.selectNegated, res)) {
                        res.setDatumVon(null);
                        res.setVonIncluded(false);
                        res.setDatumBis(null);
                        res.setBisIncluded(false);
                        getVariable(columnDesc.getViewContext(), sel, res);
                    }
                }
            }
        } else if (columnDesc.getSelectValue() instanceof DateValue) {
            final DateValue dateValue = (DateValue) columnDesc.getSelectValue();
            getRange(columnDesc.getViewContext(), dateValue, res);
        }
        return res.getDatumVon() != null || res.getDatumBis() != null;
    }

    /**
     * Converts both sides of a DateValue; DateSelect.isIncluded() is read right after each
     * conversion, so each read must stay paired with its own call. A side that converts to null
     * keeps the excluded flag from the caller's clearing.
     */
    private static void getRange(final ViewContext ctx, final DateValue dateValue, final DateSelect.Result res) {
        res.setDatumVon(DateSelect.convert2SelectTerm(ctx, dateValue.getVon(), true, false));
        if (res.getDatumVon() != null) {
            res.setVonIncluded(DateSelect.isIncluded());
        }
        res.setDatumBis(DateSelect.convert2SelectTerm(ctx, dateValue.getBis(), false, false));
        if (res.getDatumBis() != null) {
            res.setBisIncluded(DateSelect.isIncluded());
        }
    }

    /**
     * Handles '<op> variable' text: the text after the operator is resolved through DateSelect and
     * placed on the side the operator implies. Example: '<= v' gives from null and to the resolved
     * text included; '= v' gives both sides equal and included. Any other text leaves res as it
     * was.
     */
    private static void getVariable(final ViewContext ctx, final String sel, final DateSelect.Result res) {
        final Stream str = new Stream("v");
        str.parse(sel);

        final int type = getType(str);
        if (type == UNKNOWN) {
            return;
        }

        // only a variable (symbol type 25) after the comparison operator is resolved
        final Symbol sym = str.getResetSym();
        if (sym.getType() != 25) {
            return;
        }

        final String remainder = str.getRemainder(sym);
        final String resolvedRemainder = DateSelect.resolveVariable(ctx, remainder, true, false);

        switch (type) {
            case EQUAL:
                res.setDatumVon(resolvedRemainder);
                res.setVonIncluded(true);
                res.setDatumBis(resolvedRemainder);
                res.setBisIncluded(true);
                break;
            case LESS:
                res.setDatumVon(null);
                res.setVonIncluded(false);
                res.setDatumBis(resolvedRemainder);
                res.setBisIncluded(false);
                break;
            case LESS_EQUAL:
                res.setDatumVon(null);
                res.setVonIncluded(false);
                res.setDatumBis(resolvedRemainder);
                res.setBisIncluded(true);
                break;
            case GREATER:
                res.setDatumVon(resolvedRemainder);
                res.setVonIncluded(false);
                res.setDatumBis(null);
                res.setBisIncluded(false);
                break;
            case GREATER_EQUAL:
                res.setDatumVon(resolvedRemainder);
                res.setVonIncluded(true);
                res.setDatumBis(null);
                res.setBisIncluded(false);
                break;
            default:
        }
    }

    // maps the parser's operator symbol types (17 '<', 18 '>', 42 '=') to a comparison type
    private static int getType(final Stream stream) {
        final Symbol symbol = stream.nextSymbol();
        int type;
        switch (symbol.getType()) {
            case 42:
                type = EQUAL;
                break;
            case 17:
                type = getLessType(stream);
                break;
            case 18:
                type = getGreaterType(stream);
                break;
            default:
                type = UNKNOWN;
                break;
        }
        return type;
    }

    /**
     * Called after '>' was read: if the next symbol is '=', nextSymbol consumes it so the
     * following read starts after the operator, giving GREATER_EQUAL.
     */
    private static int getGreaterType(final Stream stream) {
        final Symbol symbol = stream.getResetSym();
        if (symbol.getType() == 42) {
            stream.nextSymbol();
            return GREATER_EQUAL;
        }
        return GREATER;
    }

    /**
     * Same as getGreaterType, for '<' and '<='.
     */
    private static int getLessType(final Stream stream) {
        final Symbol symbol = stream.getResetSym();
        if (symbol.getType() == 42) {
            stream.nextSymbol();
            return LESS_EQUAL;
        }
        return LESS;
    }

    /**
     * Accepts one bound, or two bounds joined by 'and' (by 'or' when negated), and writes them
     * into res. A plain 'or' is rejected because two alternatives form no single interval.
     * Negated, the caller's swap turns '< A or > B' into A to B with both included, while a
     * negated 'and' would become two alternatives. Returns true only if the whole text was
     * consumed.
     */
    private static boolean hasDateInterval(final String sel, final boolean negated, final DateSelect.Result res) {
        String rem = getDateBoundary(sel, res);
        if (rem == null) {
            return false;
        }
        rem = rem.trim();
        if ((negated && rem.startsWith(AND)) || (!negated && rem.startsWith(OR))) {
            return false;
        }
        if (rem.isEmpty()) {
            return true;
        }
        // The remainder still starts with the keyword, since getDateBoundary returns the text from
        // the and/or symbol on.
        if (rem.startsWith(AND)) {
            rem = rem.substring(AND.length());
        } else if (rem.startsWith(OR)) {
            rem = rem.substring(OR.length());
        }

        // A second bound on a side that is already set gives null, so '> A and > B' is rejected.
        rem = getDateBoundary(rem, res);
        if (rem == null) {
            return false;
        }

        return rem.isEmpty();
    }

    /**
     * Parses one '<op> date' bound from the start of selection into result. Returns the text from
     * the joining and/or on, an empty string when nothing follows, or null when the text is no
     * usable bound.
     */
    private static String getDateBoundary(final String selection, final DateSelect.Result result) {
        final Stream str = new Stream("v");
        str.parse(selection);

        final int type = getType(str);
        if (type == UNKNOWN) {
            return null;
        }

        Symbol sym = str.nextSymbol();

        // A variable after the operator is left to getVariable.
        if (sym.getType() == 25) {
            return null;
        }

        // collect the date text up to the end of input (38) or a following and/or (109/110)
        final StringBuilder dateBuilder = new StringBuilder();
        Symbol remainder = null;
        boolean orAnd = false;
        while (sym.getType() != 38) {
            if (sym.getType() == 109 || sym.getType() == 110) {
                orAnd = true;
                remainder = sym;
                break;
            }
            dateBuilder.append(sym.getValue());
            sym = str.nextSymbol();
        }

        // The gathered symbol values are normalised by ColumnDescDate.parseDate and must then
        // parse with the date-time format, or the bound is rejected.
        final String datumBis = ColumnDescDate.parseDate(dateBuilder.toString());
        try {
            XCNFSettings.getDateTimeFormat().parse(datumBis);
        } catch (final ParseException exc) {
            LOGGER.debug("", exc);
            return null;
        }

        // '=' is not treated as a bound here and falls to default, giving null; a side that is
        // already set also gives null.
        switch (type) {
            case LESS:
                if (result.getDatumBis() != null) {
                    return null;
                }
                result.setDatumBis(datumBis);
                result.setBisIncluded(false);
                break;
            case LESS_EQUAL:
                if (result.getDatumBis() != null) {
                    return null;
                }
                result.setDatumBis(datumBis);
                result.setBisIncluded(true);
                break;
            case GREATER:
                if (result.getDatumVon() != null) {
                    return null;
                }
                result.setDatumVon(datumBis);
                result.setVonIncluded(false);
                break;
            case GREATER_EQUAL:
                if (result.getDatumVon() != null) {
                    return null;
                }
                result.setDatumVon(datumBis);
                result.setVonIncluded(true);
                break;
            default:
                return null;
        }
        return orAnd ? str.getRemainder(remainder) : "";
    }

    /**
     * Reads a selector's range by reflection; a missing field throws NoSuchFieldException out to
     * hasDateInterval's caller. Enabled sides are formatted with the date-time format and marked
     * included; an enabled side whose date is null stays null, so a selector with only such sides
     * returns false.
     */
    private static boolean hasSelectorDescInterval(final SelectorDesc selectorDesc, final DateSelect.Result result)
            throws NoSuchFieldException, IllegalAccessException {
        if (!selectorDesc.isEnabled() || selectorDesc.getSelectValue() == null) {
            return false;
        }

        result.setDatumVon(null);
        result.setVonIncluded(false);
        result.setDatumBis(null);
        result.setBisIncluded(false);

        final Object selectValue = selectorDesc.getSelectValue();

        // the selector value exposes its date range through public fields
        final Field von = selectValue.getClass().getField("datumVonEnabled");
        final Field bis = selectValue.getClass().getField("datumBisEnabled");

        final boolean vonEnabled = von.getBoolean(selectValue);
        final boolean bisEnabled = bis.getBoolean(selectValue);

        if (!vonEnabled && !bisEnabled) {
            return false;
        }
        if (vonEnabled) {
            final Field field = selectValue.getClass().getField("datumVon");
            final Date datumVon = (Date) field.get(selectValue);
            result.setDatumVon(
                    datumVon != null
                            ? XCNFSettings.getDateTimeFormat().format(datumVon)
                            : null);
            result.setVonIncluded(true);
        }
        if (bisEnabled) {
            final Field field = selectValue.getClass().getField("datumBis");
            final Date datumBis = (Date) field.get(selectValue);
            result.setDatumBis(
                    datumBis != null
                            ? XCNFSettings.getDateTimeFormat().format(datumBis)
                            : null);
            result.setBisIncluded(true);
        }
        return result.getDatumVon() != null || result.getDatumBis() != null;
    }
}
