package xcnf.core.context;


import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Loads the properties of the logged in application (table XCNF_APP_PROPERTY) into the context's
 * {@link XCNFProperties}.
 */
public final class AppPropertyManager implements ViewContextObject {

    /**
     * Filtered by the logged-in application only; the positional parameter is the app id.
     */
    private static final String APP_PROPERTY_QUERY = "select NAME,VALUE from XCNF_APP_PROPERTY where APP_ID=?";

    private final ViewContext ctx;

    private AppPropertyManager(final ViewContext ctx) {
        this.ctx = ctx;
    }

    public static AppPropertyManager newAppPropertyManager(final ViewContext ctx) {
        return new AppPropertyManager(ctx);
    }

    /**
     * (Re)reads the stored application properties into the context's properties.
     */
    public void refresh() {
        final XCNFProperties properties = ctx.getInstance(XCNFProperties.class);
        // Rows overwrite existing keys but never clear names absent from the table. A null VALUE
        // removes the key through XCNFProperties.setProperty. With duplicate names, the last row
        // read wins.
        new JdbcTemplate(ctx.getInstance(XCNFContentDataSource.class)).query(APP_PROPERTY_QUERY,
                (RowCallbackHandler) resultSet -> properties.setProperty(resultSet.getString(1), resultSet.getString(2)),
                ViewContexts.getAppIdFor(ctx));
    }
}
