package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * The <code>SortType</code> class implements the BuildIn-Keylist
 * <code>SLI_SortType</code>. This class provides sort types.
 */
final class SortType
    extends BuildinKeylist<Integer, String> {

    /** ascending */
    public static final int ASC = 1;
    /** descending */
    public static final int DESC = 2;
    /**
     * Keys 1 and 2 match ASC and DESC; labels are German display texts.
     */
    private static final Object[][] DATA = {{ASC, "aufsteigend"},
    {DESC, "absteigend"}};

    SortType(ViewContext context, String keylistName) {
        super(context, keylistName, DATA.clone());
    }
}
