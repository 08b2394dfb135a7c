package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * This <code>ProfileType</code> class implements the BuildIn-Keylist
 * SLI_ProfileType. This class provides the possible profile types.
 */
final class ProfileType
    extends BuildinKeylist<Integer, String> {

    /**
     * Keys and labels come from the core ProfileType enum, so this list follows changes there.
     */
    private static final Object[][] DATA = {{xcnf.core.ProfileType.ACCESS.getType(), xcnf.core.ProfileType.ACCESS.getName()},
    {xcnf.core.ProfileType.LAYOUT.getType(), xcnf.core.ProfileType.LAYOUT.getName()}};

    ProfileType(ViewContext context, String keylistName) {
        super(context, keylistName, DATA.clone());
    }
}
