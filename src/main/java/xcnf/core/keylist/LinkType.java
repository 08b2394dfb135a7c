/*
 * Defines the integer link-type codes and the SLI_LinkType keylist that offers them. Each row is a
 * code, a display text and a validity flag.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;

/**
 * The <code>LinkType</code> class implements the keylist SLI_LinkType.
 */
public final class LinkType extends BuildinKeylist<Integer, String> {

    /** Custom dialog. */
    public static final int CUSTOM_DIALOG = 0;
    /** Unlinked. */
    public static final int UNLINKED = 1;
    /** Normal link. */
    public static final int NORMAL_LINK = 2;
    /** Indirekt link. */
    public static final int INDIRECT_LINK = 3;
    /** Filler. */
    public static final int FILLER = 4;
    /** Reverse link. */
    public static final int REVERSE_LINK = 5;
    /** Unlinked dialog. */
    public static final int UNLINKED_DIALOG = 6;
    /** Special frame. */
    public static final int SPECIAL_FRAME = 7;
    /** Indirect dialog. */
    public static final int INDIRECT_DIALOG = 8;
    /** Select link. */
    public static final int SELECT_LINK = 9;
    /** Master dialog. */
    public static final int MASTER_DIALOG = 10;
    /** Forwarding link. */
    public static final int FORWARDING_LINK = 11;
    /**
     * Rows are not in key order: CUSTOM_DIALOG, code 0, comes tenth. REVERSE_LINK is the one row
     * marked not valid. Each row must keep the three-entry shape matching the columns from newCDs.
     */
    private static final Object[][] DATA = {
        {UNLINKED, "unlinked", Boolean.TRUE},
        {NORMAL_LINK, "normal link", Boolean.TRUE},
        {INDIRECT_LINK, "indirect link", Boolean.TRUE},
        {FILLER, "filler", Boolean.TRUE},
        {REVERSE_LINK, "reverse link", Boolean.FALSE},
        {UNLINKED_DIALOG, "unlinked dialog", Boolean.TRUE},
        {SPECIAL_FRAME, "special frame", Boolean.TRUE},
        {INDIRECT_DIALOG, "indirect dialog", Boolean.TRUE},
        {SELECT_LINK, "select link", Boolean.TRUE},
        {CUSTOM_DIALOG, "custom dialog", Boolean.TRUE},
        {MASTER_DIALOG,"master dialog",Boolean.TRUE},
        {FORWARDING_LINK,"forwarding link",Boolean.TRUE}
    };

    LinkType(ViewContext context, String keylistName) {
        // clone gives the keylist its own outer array, while the row arrays stay shared with DATA.
        super(context, keylistName, DATA.clone(), newCDs());
    }

    /**
     * Builds the NR, VALUE and VALID columns in the same order as the entries of each DATA row.
     */
    private static final AbstractColumnDesc[] newCDs() {
        AbstractColumnDesc[] columnDescs = {new ColumnDescInteger("NR"),
            new ColumnDescString("VALUE"),
            new ColumnDescBoolean("VALID")};

        for (AbstractColumnDesc columnDesc : columnDescs) {
            // Both the column label and the mask label are set to the raw column name.
            columnDesc.columnLabel = columnDesc.getColumnName();
            columnDesc.maskLabel = columnDesc.columnLabel;
        }
        return columnDescs;
    }
}
