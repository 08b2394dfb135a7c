package xcnf.core.view.export;

import java.awt.Component;
import java.util.regex.Pattern;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XcnfDefaultRenderer;
import xcnf.core.view.table.DataModel;

/**
 * Hilfsklasse zum Rendern von Crosstabellenüberschriften
 */
public final class CrossDateRenderer extends XcnfDefaultRenderer {

    /**
     * regulärer Ausdruck für ganze Zahlen
     */
    private static final Pattern numberPattern = Pattern.compile("\\d+");

    /**
     * Rendertypen
     */
    private enum DateType {

        /**
         * Jahre
         */
        YEAR,

        /**
         * Monate mit Jahren
         */
        MONTH,

        /**
         * nur Monate
         */
        MONTH_ONLY,

        /**
         * Quartale mit Jahren
         */
        QUARTER,

        /**
         * nur Quartale
         */
        QUARTER_ONLY
    }

    /**
     * Renderer-Typ
     */
    private DateType type;

    /**
     * erzeugt einen Renderer
     */
    public CrossDateRenderer() {
        super();
        type = DateType.YEAR;
    }

    /**
     * dupliziert einen Renderer
     *
     * @param source Quelle der Daten
     */
    protected CrossDateRenderer(final CrossDateRenderer source) {
        super(source);

        // Typ duplizieren
        type = source.type;
    }

    @Override
    public CellRenderer makeClone() {
        // Goes through the copy constructor so the clone keeps the render type.
        return new CrossDateRenderer(this);
    }

    @Override
    public void setParams(final String params) {
        // Renderer-Typ setzen
        type = switch (params) {
            case "year" -> DateType.YEAR;
            case "month" -> DateType.MONTH;
            case "monthOnly" -> DateType.MONTH_ONLY;
            case "quarter" -> DateType.QUARTER;
            case "quarterOnly" -> DateType.QUARTER_ONLY;
            // A null or unknown parameter falls back to YEAR, the same default the constructor
            // sets.
            case null, default -> DateType.YEAR;
        };
    }

    @Override
    public Component getModelCellRendererComponent(final DataModel model,
                                                   final Object value, final int row, final int column) {

        // Renderer anpassen
        if (value instanceof String stringValue) {
            // Inhalt ohne Leerzeichen
            final int pos = stringValue.indexOf(' ');
            // Without a space the whole value is taken as a single month or quarter number, or as
            // a year in YEAR mode.
            if (pos == -1) {
                // kann Zahl sein
                if (!numberPattern.matcher(stringValue).matches())
                    return super.getModelCellRendererComponent(model, value, row, column);

                // ein Wert anpassen
                setText(buildFromSingleValue(stringValue));
                // The label text is set before returning it, so the base renderer is not called on
                // this path.
                return getLabel();
            } else {
                // Inhalt aufteilen
                final String year = stringValue.substring(0, pos);
                // Splits at the first space, so "2023 5" gives year "2023" and otherThanYear "5".
                final String otherThanYear = stringValue.substring(pos + 1);

                // Format kontrollieren
                if (!numberPattern.matcher(otherThanYear).matches() || !numberPattern.matcher(year).matches())
                    return super.getModelCellRendererComponent(model, value, row, column);

                // Zahlenwert formatieren
                setText(buildFromSingleValue(year, otherThanYear));
                return getLabel();
            }
        } else return super.getModelCellRendererComponent(model, value, row, column);
    }

    /**
     * erzeugt aus einem Einzelwert den darzustellenden Text
     *
     * @param stringValue anzupassender Wert
     * @return darzustellender Text
     */
    private String buildFromSingleValue(final String stringValue) {
        return switch (type) {
            // YEAR mode leaves the number as it is, so no parsing takes place.
            case YEAR -> stringValue;
            // The trailing space stands where the year would follow in the two-part form.
            case MONTH -> getMonth(stringValue) + " ";
            case MONTH_ONLY -> getMonth(stringValue);
            case QUARTER -> getQuarter(stringValue) + " ";
            case QUARTER_ONLY -> getQuarter(stringValue);
        };
    }

    /**
     * erzeugt aus zwei Belegungen den darzustellenden Text
     *
     * @param year        Jahreswert
     * @param otherThanYear Nicht-Jahreswert
     * @return darzustellender Text
     */
    private String buildFromSingleValue(final String year, final String otherThanYear) {
        return switch (type) {
            // In YEAR mode the second part is ignored even though the input already passed the
            // digit check.
            case YEAR -> year;
            // For "2023 5" this yields "Mai 2023".
            case MONTH -> getMonth(otherThanYear) + " " + year;
            case MONTH_ONLY -> getMonth(otherThanYear);
            case QUARTER -> getQuarter(otherThanYear) + " " + year;
            case QUARTER_ONLY -> getQuarter(otherThanYear);
        };
    }

    /**
     * wandelt einen numerischen Monat in einen Namen um
     *
     * @param month darzustellender Monat
     * @return Monatsname
     */
    private static String getMonth(final String month) {
        // The pattern allows leading zeros, so "05" maps to "Mai". Digit runs beyond the int range
        // make parseInt throw NumberFormatException.
        return switch (Integer.parseInt(month)) {
            case 1 -> "Jan";
            case 2 -> "Feb";
            case 3 -> "Mrz";
            case 4 -> "Apr";
            case 5 -> "Mai";
            case 6 -> "Jun";
            case 7 -> "Jul";
            case 8 -> "Aug";
            case 9 -> "Sep";
            case 10 -> "Okt";
            case 11 -> "Nov";
            case 12 -> "Dez";
            // Any number outside 1 to 12, including 0, is shown as "???" instead of failing.
            default -> "???";
        };
    }

    /**
     * wandelt einen numerischen Quartalswert in einen Text um
     *
     * @param quarter darzustellendes Quartal
     * @return Quartalstext
     */
    private static String getQuarter(final String quarter) {
        return switch (Integer.parseInt(quarter)) {
            case 1 -> "Jan-Marz";
            case 2 -> "Apr-Jun";
            case 3 -> "Jul-Sep";
            case 4 -> "Okt-Dez";
            // Only 1 to 4 are quarters; other numbers show "???".
            default -> "???";
        };
    }
}
