package xcnf.core.keylist;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescString;

/**
 * The <code>MaskStatus</code> class implements the keylist SLI_MaskStatus. The
 * values are bit flags for the simple, standard and expert mode.
 */
public final class MaskStatus extends BuildinKeylist<Integer, String> {

    /** Select absent in simple mode. */
    public static final int SELECT_ABSENT_SIMPLE = 0x00000004;
    /** Mask absent in simple mode. */
    public static final int MASK_ABSENT_SIMPLE = 0x00000008;
    /** Select absent in standard mode. */
    public static final int SELECT_ABSENT_STANDARD = 0x00000010;
    /** Mask absent in standard mode. */
    public static final int MASK_ABSENT_STANDARD = 0x00000020;
    /** Select absent in expert mode. */
    public static final int SELECT_ABSENT_EXPERT = 0x00000040;
    /** Mask absent in expert mode. */
    public static final int MASK_ABSENT_EXPERT = 0x00000080;
    /** Link absent in simple mode. */
    public static final int LINK_ABSENT_SIMPLE = 0x00000100;
    /** Link absent in standard mode. */
    public static final int LINK_ABSENT_STANDARD = 0x00000200;
    /** Link absent in expert mode. */
    public static final int LINK_ABSENT_EXPERT = 0x00000400;
    /**
     * Keys are single bits, so statuses combine by OR, e.g. MASK_ABSENT_SIMPLE |
     * LINK_ABSENT_EXPERT = 0x408. The third column gives the display order, which differs from bit
     * order.
     */
    private static final Object[][] DATA = {
        {MASK_ABSENT_SIMPLE, "maskAbsent(Simple)", 0},
        {MASK_ABSENT_STANDARD, "maskAbsent(Standard)", 1},
        {MASK_ABSENT_EXPERT, "maskAbsent(Expert)", 2},
        {SELECT_ABSENT_SIMPLE, "selectAbsent(Simple)", 3},
        {SELECT_ABSENT_STANDARD, "selectAbsent(Standard)", 4},
        {SELECT_ABSENT_EXPERT, "selectAbsent(Expert)", 5},
        {LINK_ABSENT_SIMPLE, "linkAbsent(Simple)", 6},
        {LINK_ABSENT_STANDARD, "linkAbsent(Standard)", 7},
        {LINK_ABSENT_EXPERT, "linkAbsent(Expert)", 8},};

    MaskStatus(ViewContext context, String keylistName) {
        // Shallow clone: the outer array is per instance, the rows are shared.
        super(context, keylistName, DATA.clone(), newCDs());
    }

    private static final AbstractColumnDesc[] newCDs() {
        return new AbstractColumnDesc[] {
            new ColumnDescInteger("KEY"),
            new ColumnDescString("VALUE"),
            new ColumnDescInteger("SORTIERUNG")
        };
    }
}
