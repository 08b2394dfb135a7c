package xcnf.core.context;

import java.util.Properties;

/**
 * The properties of a view context: the logged in user's settings ("user", "userid", "app", "dstid", "user.access.id",
 * "layout", ...) and the application properties.
 */
public final class XCNFProperties extends Properties implements ViewContextObject {

    private static final long serialVersionUID = 1L;

    private XCNFProperties() {
    }

    public static XCNFProperties of() {
        return new XCNFProperties();
    }

    /**
     * Sets a property; a null value removes it.
     */
    @Override
    public synchronized Object setProperty(final String key, final String value) {
        // Properties, being a Hashtable, rejects null values, so null is turned into a removal.
        // Either way the previous value is returned.
        return value == null ? remove(key) : super.setProperty(key, value);
    }
}
