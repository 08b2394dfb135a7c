package xcnf.core.context;

/**
 * Names of well-known variables stored in XCNF_VARIABLE.
 */
public final class Variables {

    /**
     * The user directory variable holding the full pathname of the XCNF user directory.
     */
    public static final String USER_DIR_VARIABLE = "USER_DIR";

    /**
     * The variable holding the key list to use for the active user.
     */
    public static final String KEYLIST_PACKAGE_VARIABLE = "KEYLIST_PACKAGE";

    /**
     * The variable holding the active profile for the user.
     */
    public static final String ACCESS_PROFILE_VARIABLE = "ACCESS_PROFILE";

    private Variables() {
    }
}
