package xcnf.core.dip;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import xcnf.core.app.XCNFSettings;

/**
 * Typwandlungen von {@link DipValue}s auf andere Zieltypen.
 */
public final class DipValues {

    private static final String INVALID_TYPE_CONVERSION = "invalid type conversion";

    private DipValues() {}

    /**
     * Wandelt einen {@link DipValue} in einen gewünschten Ziel-Typ um.
     *
     * <p>
     * {@code dipValue ist ein {@link DipValue}}
     *
     * <p>
     * {@code dstTyp ist der Ziel-Typ des {@link DipValue}s}
     *
     * <ul>
     * <li>1 - Date
     * <li>2 - Boolean
     * <li>3 - Integer
     * <li>4 - Long
     * <li>5 - Double
     * <li>6 - String
     * </ul>
     *
     * <p>
     * {@code DipException wenn die Umwandlung nicht möglich ist}
     */
    static void convertTo(final DipValue dipValue, final int dstTyp) throws DipException {
        // Returns before the switch, so a value already of the target type is left untouched even
        // for codes the switch rejects, such as 10.
        if (dipValue.getType() == dstTyp) {
            return;
        }
        // The target codes match the list above; any other target, including 0 and 10, throws a
        // DipException naming both types.
        switch (dstTyp) {
            case 2:
                convertToBoolean(dipValue);
                break;
            case 3:
                convertToInteger(dipValue);
                break;
            case 4:
                convertToLong(dipValue);
                break;
            case 5:
                convertToDouble(dipValue);
                break;
            case 6:
                convertToString(dipValue);
                break;
            case 1:
                convertToDate(dipValue);
                break;
            default:
                final String srcType = printType(dipValue);
                final String dstType = printType(dstTyp);
                final String msg = "can't convert from " + srcType + " to " + dstType;
                throw new DipException(msg);
        }
    }

    /**
     * Konvertierung eines {@link DipValue}s in den Boolean-Typ. Werte vom Typ 0 bleiben unverändert.
     *
     * @param dipValue
     *            Das {@link DipValue}-Objekt, das konvertiert werden soll
     * @throws DipException
     *             wenn ein Fehler auftritt
     */
    public static void convertToBoolean(final DipValue dipValue) throws DipException {
        switch (dipValue.getType()) {
            case 2:
                return;
            case 3:
                // The value object must match the type code; a mismatch fails here with a
                // ClassCastException instead of a DipException.
                final Integer ival = (Integer) dipValue.getValue();
                dipValue.setValue(ival.intValue() != 0);
                break;
            case 4:
                final Long lval = (Long) dipValue.getValue();
                dipValue.setValue(lval.longValue() != 0);
                break;
            case 5:
                final Double dval = (Double) dipValue.getValue();
                // Tests the raw bit pattern, so only +0.0 gives false; -0.0 and NaN give true.
                dipValue.setValue(Double.doubleToRawLongBits(dval.doubleValue()) != 0);
                break;
            case 0:
                return;
            case 6:
                final String sval = (String) dipValue.getValue();
                // Only the exact strings "0" and "false" give false; "FALSE", "" and " 0" give
                // true. A null string also gives true.
                dipValue.setValue(!"0".equals(sval) && !"false".equals(sval));
                break;
            default:
                throw new DipException(INVALID_TYPE_CONVERSION);
        }
        // The type is set only after the value was stored, so a failed cast or parse leaves the
        // value and its type unchanged.
        dipValue.setType(2);
        return;
    }

    /**
     * Konvertierung eines {@link DipValue}s in den Integer-Typ. Werte vom Typ 0 bleiben unverändert.
     *
     * @param dipValue
     *            Das {@link DipValue}-Objekt, das konvertiert werden soll
     * @throws DipException
     *             wenn ein Fehler auftritt
     */
    public static void convertToInteger(final DipValue dipValue) throws DipException {
        switch (dipValue.getType()) {
            case 3:
                return;
            case 2:
                final Boolean bval = (Boolean) dipValue.getValue();
                dipValue.setValue(bval.booleanValue() ? 1 : 0);
                break;
            case 0:
                return;
            case 6:
                final String sval = (String) dipValue.getValue();
                // Integer.valueOf throws NumberFormatException for text like "1.5" or " 7"; it is
                // not wrapped in a DipException. Long and Double values cannot become Integer.
                dipValue.setValue(Integer.valueOf(sval));
                break;
            default:
                throw new DipException(INVALID_TYPE_CONVERSION);
        }
        dipValue.setType(3);
    }

    /**
     * Konvertierung eines {@link DipValue}s in den Long-Typ. Werte vom Typ 0 bleiben unverändert.
     *
     * @param dipValue
     *            Das {@link DipValue}-Objekt, das konvertiert werden soll
     * @throws DipException
     *             wenn ein Fehler auftritt
     */
    public static void convertToLong(final DipValue dipValue) throws DipException {
        switch (dipValue.getType()) {
            case 4:
                return;
            case 3:
                // Reads the value as a Number, so it also works if an integer-coded value holds a
                // Long.
                final Number nval = (Number) dipValue.getValue();
                dipValue.setValue(nval.longValue());
                break;
            case 2:
                final Boolean bval = (Boolean) dipValue.getValue();
                dipValue.setValue(bval.booleanValue() ? 1L : 0L);
                break;
            case 0:
                return;
            case 6:
                final String sval = (String) dipValue.getValue();
                dipValue.setValue(Long.valueOf(sval));
                break;
            case 1:
                final Date date = (Date) dipValue.getValue();
                // A Date becomes its milliseconds since the epoch; convertToDate turns such a Long
                // back into a Date.
                dipValue.setValue(date.getTime());
                break;
            default:
                throw new DipException(INVALID_TYPE_CONVERSION);
        }
        dipValue.setType(4);
    }

    /**
     * Konvertierung eines {@link DipValue}s in den Double-Typ. Werte vom Typ 0 bleiben unverändert.
     *
     * @param dipValue
     *            Das {@link DipValue}-Objekt, das konvertiert werden soll
     * @throws DipException
     *             wenn ein Fehler auftritt
     */
    public static void convertToDouble(final DipValue dipValue) throws DipException {
        switch (dipValue.getType()) {
            case 5:
                return;
            case 3:
            case 4:
                final Number nval = (Number) dipValue.getValue();
                dipValue.setValue(nval.doubleValue());
                break;
            case 2:
                final Boolean bval = (Boolean) dipValue.getValue();
                dipValue.setValue(bval.booleanValue() ? 1.0 : 0.0);
                break;
            case 0:
                return;
            case 6:
                final String sval = (String) dipValue.getValue();
                // Accepts a decimal comma, so "3,5" gives 3.5. Text with a thousands separator,
                // such as "1.234,5", becomes "1.234.5" and fails with NumberFormatException.
                dipValue.setValue(Double.valueOf(sval.replace(',', '.')));
                break;
            default:
                throw new DipException(INVALID_TYPE_CONVERSION);
        }
        dipValue.setType(5);
    }

    /**
     * Konvertierung eines {@link DipValue}s in den String-Typ. Werte vom Typ 0 bleiben unverändert.
     *
     * @param dipValue
     *            Das {@link DipValue}-Objekt, das konvertiert werden soll
     * @throws DipException
     *             wenn ein Fehler auftritt
     */
    public static void convertToString(final DipValue dipValue) throws DipException {
        switch (dipValue.getType()) {
            case 6:
                return;
            case 0:
                return;
            case 3:
            case 4:
                dipValue.setValue(Objects.toString(dipValue.getValue()));
                break;
            case 5:
                // Writes a decimal comma to match convertToDouble, e.g. 3.5 gives "3,5" and 1.0E10
                // gives "1,0E10".
                final String res = Objects.toString(dipValue.getValue()).replace('.', ',');
                dipValue.setValue(res);
                break;
            case 2:
                final Boolean bval = (Boolean) dipValue.getValue();
                // Writes "1" or "0" rather than "true"/"false"; convertToBoolean reads both back
                // the same.
                dipValue.setValue(bval.booleanValue() ? "1" : "0");
                break;
            case 1:
                // The same shared date format is used in convertToDate, so a date turned into a
                // string can be parsed back.
                final String str = XCNFSettings.getDateTimeFormat().format((Date) dipValue.getValue());
                dipValue.setValue(str);
                break;
            default:
                throw new DipException(INVALID_TYPE_CONVERSION);
        }
        dipValue.setType(6);
    }

    /**
     * Konvertierung eines {@link DipValue}s in den Date-Typ. Werte vom Typ 0 bleiben unverändert.
     *
     * @param dipValue
     *            Das {@link DipValue}-Objekt, das konvertiert werden soll
     * @throws DipException
     *             wenn ein Fehler auftritt
     */
    public static void convertToDate(final DipValue dipValue) throws DipException {
        switch (dipValue.getType()) {
            case 1:
                return;
            case 0:
                return;
            case 4:
                final Long millis = (Long) dipValue.getValue();
                dipValue.setValue(Date.from(Instant.ofEpochMilli(millis)));
                break;
            case 6:
                try {
                    final Date date = XCNFSettings.getDateTimeFormat().parse((String) dipValue.getValue());
                    dipValue.setValue(date);
                } catch (ParseException exc) {
                    // Only a ParseException is wrapped; a non-String value fails with a
                    // ClassCastException instead.
                    throw new DipException(exc);
                }
                break;
            // Integer, Double and Boolean values cannot become a Date; only a Long of epoch
            // milliseconds or a formatted string can.
            default:
                throw new DipException(INVALID_TYPE_CONVERSION);
        }
        dipValue.setType(1);
    }

    /**
     * Liefert das Textkürzel des Typs eines {@link DipValue}s.
     *
     * @param dipValue
     *            Ein {@link DipValue}-Objekt
     * @return Der Typ als Textkürzel
     */
    static String printType(final DipValue dipValue) {
        return printType(dipValue.getType());
    }

    /**
     * Liefert das Textkürzel des übergebenen Typs.
     *
     * <p>
     * {@code type ist der Typ-Code eines DipValue}
     *
     * @return Der Typ als String
     */
    static String printType(final int type) {
        String typeString = null;
        switch (type) {
            case 2:
                typeString = "Boolean";
                break;
            case 3:
                typeString = "Integer";
                break;
            case 4:
                typeString = "Long";
                break;
            case 5:
                typeString = "Double";
                break;
            case 6:
                typeString = "String";
                break;
            case 1:
                typeString = "Date";
                break;
            case 10:
                typeString = "Struct";
                break;
            default:
                // Any code not listed, including 0, prints as "unknown type".
                typeString = "unknown type";
        }
        return typeString;
    }

}
