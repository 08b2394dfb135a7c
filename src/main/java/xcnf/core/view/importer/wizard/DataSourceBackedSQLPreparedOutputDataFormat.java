package xcnf.core.view.importer.wizard;

import iowizard.io.DataFormatException;
import iowizard.io.DataObject;
import iowizard.io.OutputDataFormat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Writes each data object with the statement of the context property "SQLStatement1", in one
 * transaction on its own connection. Attributes are named in the statement as %NAME% and bound
 * as parameters, so "insert into T(A) values(%A%)" runs as "insert into T(A) values(?)" with the
 * object's value of A.
 */
class DataSourceBackedSQLPreparedOutputDataFormat implements OutputDataFormat {

    static final String SQL_STATEMENT_PROPERTY = "SQLStatement1";

    /**
     * Names may hold Unicode letters, digits and underscores. "%A-B%" is not matched and stays in
     * the statement as it is.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("%(\\w+)%", Pattern.UNICODE_CHARACTER_CLASS);

    private final Connection connection;
    private final PreparedStatement statement;
    private final List<String> attributeNames = new ArrayList<>();

    DataSourceBackedSQLPreparedOutputDataFormat(ViewDataFormatContext ctx, DataSource dataSource) throws IOException {
        // A missing property is turned into the text "null", and that text is what gets prepared.
        final Matcher matcher = ATTRIBUTE_PATTERN.matcher(String.valueOf(ctx.getDataFormatProperty(SQL_STATEMENT_PROPERTY)));
        final StringBuilder sql = new StringBuilder();
        while (matcher.find()) {
            // Names are kept in order of occurrence. "%A%, %A%" gives two parameters, both bound
            // to A.
            attributeNames.add(matcher.group(1));
            // "?" holds no '$' or '\', so the replacement needs no quoting.
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);
        Connection opened = null;
        try {
            opened = dataSource.getConnection();
            // Autocommit is off, so all writes form one transaction that commit or rollback ends.
            opened.setAutoCommit(false);
            // The fields are set only on success. On failure no format exists to use them.
            connection = opened;
            statement = connection.prepareStatement(sql.toString());
            initInTransaction();
        } catch (SQLException exc) {
            // The caller gets no format to close, so the connection goes back to the pool here.
            if (opened != null) {
                try {
                    opened.close();
                } catch (SQLException closeFailure) {
                    exc.addSuppressed(closeFailure);
                }
            }
            // The message shows the statement with '?' placeholders, not any values.
            throw new IOException("can't prepare import statement: " + sql, exc);
        }
    }

    /**
     * Runs in the import's transaction before the first data object is written.
     */
    protected void initInTransaction() throws SQLException {
        // nothing by default
    }

    public final Connection getConnection() {
        return connection;
    }

    @Override
    public void write(DataObject dob) throws DataFormatException {
        try {
            for (int i = 0; i < attributeNames.size(); i++) {
                // JDBC parameters count from 1, so the i-th name binds parameter i + 1. An
                // attribute the object lacks is bound as whatever getObject returns.
                statement.setObject(i + 1, dob.getObject(attributeNames.get(i)));
            }
            statement.executeUpdate();
        } catch (SQLException exc) {
            throw new DataFormatException("can't write " + dob.dump(), exc);
        }
    }

    @Override
    public void commit() throws DataFormatException {
        try {
            // Ends the one transaction opened in the constructor.
            connection.commit();
        } catch (SQLException exc) {
            throw new DataFormatException("commit failed", exc);
        }
    }

    @Override
    public void rollback() throws DataFormatException {
        try {
            connection.rollback();
        } catch (SQLException exc) {
            throw new DataFormatException("rollback failed", exc);
        }
    }

    @Override
    public void close() throws DataFormatException {
        // The statement is closed before the connection. If both closes fail, the connection's
        // failure is suppressed under the statement's.
        try (connection; statement) {
            // closes both
        } catch (SQLException exc) {
            throw new DataFormatException("close failed", exc);
        }
    }
}
