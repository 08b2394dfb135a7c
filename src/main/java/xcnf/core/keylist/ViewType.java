package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * The <code>ViewType</code> class implements the BuildIn-Keylist
 * <code>SLI_ViewType</code>. This keylist provides the view types.
 */
public final class ViewType
    extends BuildinKeylist<Integer, String> {

    /** Define type for view in frame */
    public static final int VIEW_FRAME = 1;
    /** Define type for not modal view in dialog */
    public static final int VIEW_DIALOG_NOT_MODAL = 2;
    /** Define type for modal view in dialog */
    public static final int  VIEW_DIALOG_MODAL = 3;
    /**
     * Keys 1 to 3 are the public view type constants used elsewhere for comparisons.
     */
    private static final Object[][] DATA = {
        {VIEW_FRAME, "View frame"},
        {VIEW_DIALOG_NOT_MODAL, "View dialog - not modal"},
        {VIEW_DIALOG_MODAL, "View dialog - modal"}};

    ViewType(ViewContext context, String keylistName) {
        super(context, keylistName, DATA.clone());
    }
}
