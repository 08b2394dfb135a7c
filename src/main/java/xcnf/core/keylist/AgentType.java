/*
 * Built-in keylist of BENUTZER and DIENSTSTELLE keyed by int; getKey turns a kind into the current
 * id, from the view context or the "dstid" property, and -1 otherwise.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.context.XCNFProperties;

public final class AgentType extends BuildinKeylist<Integer, String> {

    public static final int BENUTZER = 1;

    public static final int DIENSTSTELLE = 2;

    private static final Object[][] DATA = {{BENUTZER, "Benutzer"}, {DIENSTSTELLE, "Dienststelle"}};

    AgentType(ViewContext context, String name) {
        super(context, name, DATA.clone());
    }

    public static int getKey(ViewContext ctx, int value) {
        switch (value) {
        case BENUTZER:
            return ViewContexts.getUserIdFor(ctx);
        case DIENSTSTELLE:
            // A missing or non-numeric property makes parseInt throw NumberFormatException.
            return Integer.parseInt(ctx.getInstance(XCNFProperties.class).getProperty("dstid"));
        default:
            return -1;
        }
    }
}
