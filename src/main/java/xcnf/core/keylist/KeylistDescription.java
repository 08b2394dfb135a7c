package xcnf.core.keylist;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFContentDataSource;

/**
 * The description of a keylist in table XCNF_KEYLIST: the view holding its rows with key, value and valid column, or,
 * without a view, the package of the class implementing it.
 */
final class KeylistDescription {

    /**
     * ROW_MAPPER reads the columns by position 1 to 6, so this column order must match the
     * constructor's parameter order.
     */
    private static final String QUERY =
            "select KEYLIST_NAME,VIEW_NAME,KEY_COLUMN,VALUE_COLUMN,VALID_COLUMN,PACKAGE from XCNF_KEYLIST";

    private static final RowMapper<KeylistDescription> ROW_MAPPER = (resultSet, rowNum) -> new KeylistDescription(
            resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4),
            resultSet.getString(5), resultSet.getString(6));

    private final String keylistName;
    private final String viewName;
    private final String keyColumnName;
    private final String valueColumnName;
    private final String validColumnName;
    private final String packageName;

    private KeylistDescription(String keylistName, String viewName, String keyColumnName, String valueColumnName,
            String validColumnName, String packageName) {
        this.keylistName = keylistName;
        this.viewName = viewName;
        this.keyColumnName = keyColumnName;
        this.valueColumnName = valueColumnName;
        this.validColumnName = validColumnName;
        this.packageName = packageName;
    }

    /**
     * @return the description of the keylist
     * @throws NoSuchElementException if there is no keylist of this name
     */
    static KeylistDescription queryKeylistDescriptionFor(ViewContext ctx, String keylistName) {
        List<KeylistDescription> descriptions = new JdbcTemplate(ctx.getInstance(XCNFContentDataSource.class))
                .query(QUERY + " where KEYLIST_NAME=?", ROW_MAPPER, keylistName);
        if (descriptions.isEmpty()) {
            throw new NoSuchElementException("no keylist " + keylistName);
        }
        // If several rows share the name, the first one returned is used; the query has no ORDER
        // BY, so the database decides which.
        return descriptions.get(0);
    }

    /**
     * @return the descriptions of the keylists to load at login
     */
    static List<KeylistDescription> queryPreloadedKeylistDescriptions(ViewContext ctx) {
        // PRELOAD is only filtered on, not read; only rows with PRELOAD=1 are returned.
        return new JdbcTemplate(ctx.getInstance(XCNFContentDataSource.class)).query(QUERY + " where PRELOAD=?", ROW_MAPPER, 1);
    }

    String getKeylistName() {
        return keylistName;
    }

    /**
     * Empty if the keylist has no view; then getPackage() names the package of the implementing
     * class.
     */
    Optional<String> getViewName() {
        return Optional.ofNullable(viewName);
    }

    /**
     * Unlike the view, the valid column and the package, this comes back as read, so a NULL in the
     * table gives null.
     */
    String getKeyColumnName() {
        return keyColumnName;
    }

    String getValueColumnName() {
        return valueColumnName;
    }

    Optional<String> getValidColumnName() {
        return Optional.ofNullable(validColumnName);
    }

    Optional<String> getPackage() {
        return Optional.ofNullable(packageName);
    }
}
