/*
 * Defines the serial type codes 1 to 4 with their display texts for the SLI_SerialType keylist.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * The <code>SerialType</code> class provides the BuildIn-Keylist
 * SLI_SerialType.
 */
public final class SerialType extends BuildinKeylist<Integer, String> {

    /** Titel */
    public static final int TITLE = 1;
    /** Value */
    public static final int VALUE = 2;
    /** Key */
    public static final int KEY = 3;
    /** Info */
    public static final int INFO = 4;
    /**
     * Each row is a code and its display text. Keys follow the constants, not the row position.
     */
    private static final Object[][] DATA = {
        {TITLE, "Titel"},
        {VALUE, "Wert"},
        {KEY, "Schl\u00fcssel"},
        {INFO, "Info"}};

    SerialType(ViewContext context, String keylistName) {
        super(context, keylistName, DATA.clone());
    }
}
