package xcnf.core.dip;

/**
 * Ein getypter Wert eines DIP-Ausdrucks; die Typ-Codes sind 0 (null), 1 (Date), 2 (Boolean), 3 (Integer),
 * 4 (Long), 5 (Double), 6 (String), 10 (Struct), 11 (Array) und 100 (none).
 */
@Deprecated(forRemoval = false)
public interface DipValue {

    int getType();

    /**
     * The setters let conversions change a value in place.
     */
    void setType(int type);

    Object getValue();

    void setValue(Object value);
}
