/*
 * Builds SQL text for importing a view's rows, either straight into its table, as a MERGE upsert
 * into a given table, or into a buffer table named after the view with an "_IMP" suffix, and also
 * reads that buffer's session sequence. Column values appear in the SQL as %COLUMN_NAME% tokens,
 * so the returned strings are templates to be filled elsewhere. Buffer inserts use the
 * "_IMP_SS.currval" session sequence, so a nextval on it, for example through
 * getBufferViewImportSessionFor with next=true, must run first in the same database session. A
 * second part turns bytes into gzip-compressed Base64 chunks and back.
 */
package xcnf.core.view.importer.wizard;

import com.google.common.base.Strings;

import iowizard.io.DataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.ArrayUtils;

import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.ViewModel;

final class Utilities {

    private Utilities() {}

    /**
     * For a view named ORDERS this returns "ORDERS_IMP", the same table that
     * importBufferSQLStatementFor and patientImportBufferSQLStatementFor write to.
     */
    static String importBufferViewNameFor(final ViewModel viewModel) {
        final String baseTableName = viewModel.getViewDesc().getViewName();
        return baseTableName + "_IMP";
    }

    static String sessionSQLEqualTermFor(int session) {
        return "X_SESSION_NR=" + session;
    }

    private static String bufferViewImportSessionSQLStatementFor(final ViewModel viewModel, final boolean next) {
        final String baseTableName = viewModel.getViewDesc().getViewName();
        return "select " + baseTableName + "_IMP_SS." + (next ? "nextval" : "currval") + " from DUAL";
    }

    /**
     * With next=true this advances the "<view>_IMP_SS" sequence and starts a new import session;
     * with next=false it reads the current value, which only works after a nextval in the same
     * session.
     */
    static int getBufferViewImportSessionFor(final ViewModel viewModel, final boolean next) throws SQLException {
        final String sql = bufferViewImportSessionSQLStatementFor(viewModel, next);
        return SqlExecutor.selectSingleValue(viewModel.getViewContext(), sql, Integer.class).intValue();
    }

    /**
     * Only columns flagged importable are kept, in the order getAllColumnDescs returns them, so
     * column lists and value lists built from this helper line up with each other.
     */
    private static String mapAndJoinImportableColumnNames(final ViewModel viewModel, final Function<AbstractColumnDesc, String> mappingFunction) {
        return mapAndJoinColumnDescs(Stream.of(viewModel.getAllColumnDescs()).filter(AbstractColumnDesc::isImportable), mappingFunction);
    }

    private static String mapAndJoinColumnDescs(final Stream<AbstractColumnDesc> columnDescs, final Function<AbstractColumnDesc, String> mappingFunction) {
        return columnDescs.map(mappingFunction).collect(Collectors.joining(","));
    }

    private static final String INSERT_INTO = "insert into ";

    /**
     * With importable columns A and B on view ORDERS this yields "insert into
     * ORDERS(A,B)values(%A%,%B%)".
     */
    static String importSQLStatementFor(final ViewModel viewModel) {
        final String baseTableName = viewModel.getViewDesc().getViewName();
        final StringBuilder stmt = new StringBuilder();
        stmt.append(INSERT_INTO).append(baseTableName).append('(');
        stmt.append(mapAndJoinImportableColumnNames(viewModel, EditDesc::getColumnName));
        stmt.append(")values(");
        stmt.append(mapAndJoinImportableColumnNames(viewModel, columnDesc -> '%' + columnDesc.getColumnName() + '%'));
        stmt.append(')');
        return stmt.toString();
    }

    /**
     * Key columns come from getKeyIndizes; with key ID and importable columns ID and NAME on table
     * T the result is "merge into T t USING (select %ID% ID from dual)s ON(t.ID=s.ID) WHEN MATCHED
     * THEN UPDATE SET t.NAME=%NAME% WHEN NOT MATCHED THEN insert(ID,NAME)values(%ID%,%NAME%)",
     * with line breaks before ON and each WHEN.
     */
    static String upsertSQLStatementFor(final ViewModel viewModel, final String databaseTableName) {
        final int columns = viewModel.getColumnCount();
        final int[] keyIndizes = viewModel.getKeyIndizes();
        final StringBuilder stmt = new StringBuilder();
        stmt.append("merge into ").append(databaseTableName).append(" t USING (select ");
        // Each key value is selected under its own column name, so the ON clause can refer to it
        // as s.<name>.
        stmt.append(mapAndJoinColumnDescs(IntStream.of(keyIndizes).mapToObj(viewModel::getColumnDesc), columnDesc -> '%' + columnDesc.getColumnName() + "% " + columnDesc.getColumnName()));
        stmt.append(" from dual)s\nON(");
        stmt.append(IntStream.of(keyIndizes)
                .mapToObj(viewModel::getColumnDesc)
                .map(columnDesc -> "t." + columnDesc.getColumnName() + '=' + 's' + '.' + columnDesc.getColumnName())
                .collect(Collectors.joining(" AND ")));
        stmt.append(")\nWHEN MATCHED THEN UPDATE SET ");
        // Only importable non-key columns are updated, just as the INSERT branch below writes
        // only importable columns.
        stmt.append(mapAndJoinColumnDescs(IntStream.range(0, columns)
                .filter(index -> IntStream.of(keyIndizes).noneMatch(keyIndex -> keyIndex == index))
                .mapToObj(viewModel::getColumnDesc)
                .filter(AbstractColumnDesc::isImportable),
                columnDesc -> "t." + columnDesc.getColumnName() + '=' + '%' + columnDesc.getColumnName() + '%'));
        stmt.append("\nWHEN NOT MATCHED THEN insert(");
        stmt.append(mapAndJoinImportableColumnNames(viewModel, EditDesc::getColumnName));
        stmt.append(")values(");
        stmt.append(mapAndJoinImportableColumnNames(viewModel, columnDesc -> '%' + columnDesc.getColumnName() + '%'));
        stmt.append(')');
        return stmt.toString();
    }

    static final int MAX_VARCHAR_SIZE = 4000;

    /**
     * Both loops apply the same importable test in the same index order, so each column name pairs
     * with its %name% token; the two bookkeeping columns get the session from "_IMP_SS.currval"
     * and a per-row number from "_IMP_S.nextval".
     */
    static String importBufferSQLStatementFor(final ViewModel viewModel) {
        final String baseTableName = viewModel.getViewDesc().getViewName();
        final StringBuilder stmt = new StringBuilder();
        stmt.append(INSERT_INTO).append(baseTableName).append("_IMP(");
        int columns = viewModel.getColumnCount();
        for (int i = 0; i < columns; i++) {
            final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(i);
            if (columnDesc.importable) {
                stmt.append(columnDesc.getColumnName()).append(',');
            }
        }
        stmt.append("X_SESSION_NR").append(',');
        stmt.append("X_IMPORT_NR").append(')');
        stmt.append("values(");
        for (int i = 0; i < columns; i++) {
            final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(i);
            if (columnDesc.importable) {
                stmt.append('%').append(columnDesc.getColumnName()).append("%,");
            }
        }
        stmt.append(baseTableName).append("_IMP_SS.currval").append(',');
        stmt.append(baseTableName).append("_IMP_S.nextval").append(')');
        return stmt.toString();
    }

    /**
     * Writes an error row instead of data: the report holds the exception message, the cause's
     * message or "..." when there is no cause, and the record's dump, and is cut to 4000
     * characters before quotes are escaped for the SQL string literal.
     */
    static String patientImportBufferSQLStatementFor(final ViewModel viewModel, final DataObject patient, final Throwable exception) {
        final String baseTableName = viewModel.getViewDesc().getViewName();
        final String report = String.format("Datensatz konnte nicht vollständig verarbeitet werden:%n%s%nUrsache: %s%nDatensatz: %s", exception.getMessage(), exception.getCause() == null ? "..." : exception.getCause().getMessage(), patient.dump());
        return "insert into " + baseTableName + "_IMP("
                + "X_SESSION_NR" + ','
                + "X_IMPORT_NR" + ','
                + "X_REPORTINFO" + ')'
                + "values(" + baseTableName + "_IMP_SS.currval,"
                + baseTableName + "_IMP_S.nextval,'"
                + escapeSQL(report.length() > 4000 ? report.substring(0, 4000) : report)
                + "')";
    }

    /**
     * Doubles every single quote so the text fits inside a '...' literal, for example O'Brien
     * becomes O''Brien; input without quotes is returned as the same object.
     */
    private static String escapeSQL(String sqlToEscape) {
        int pos = sqlToEscape.indexOf('\'');
        if (pos == -1) {
            return sqlToEscape;
        }
        // The extra 10 characters of capacity only reduce resizing when a few quotes are doubled.
        final StringBuilder buf = new StringBuilder(sqlToEscape.length() + 10);
        int offset = 0;
        do {
            buf.append(sqlToEscape.substring(offset, pos)).append("''");
            offset = pos + 1;
            pos = sqlToEscape.indexOf('\'', offset);
        } while (pos != -1);
        buf.append(sqlToEscape.substring(offset));
        return buf.toString();
    }

    /**
     * A null input gives null, which split later turns into an empty array.
     */
    private static String pack(final byte[] input) {
        if (input == null) {
            return null;
        }
        try {
            try (final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(input.length)) {
                // The gzip stream must be closed before toByteArray is read, because closing
                // writes the gzip trailer; reading earlier would give incomplete data.
                try (final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteStream, true)) {
                    gzipOutputStream.write(input);
                }
                return Base64.getEncoder().encodeToString(byteStream.toByteArray());
            }
        } catch (final IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * The Base64 text is cut into pieces of chunkSize characters; for example a 10-character
     * result with chunkSize 4 gives pieces of 4, 4 and 2 characters.
     */
    static String[] pack(final byte[] input, int chunkSize) {
        final String packed = pack(input);
        return split(packed, chunkSize);
    }

    /**
     * Reverses pack for one complete Base64 string, so chunks from pack(byte[], int) must be
     * joined in order first; bad Base64 raises IllegalArgumentException and non-gzip data is
     * rethrown as IllegalStateException.
     */
    static byte[] unpack(final String packed) {
        final byte[] decoded = Base64.getDecoder().decode(packed);
        try (final ByteArrayInputStream inbuf = new ByteArrayInputStream(decoded);
                final GZIPInputStream gzipInput = new GZIPInputStream(inbuf);
                final ByteArrayOutputStream outbuf = new ByteArrayOutputStream(decoded.length * 2)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = gzipInput.read(buf)) != -1) {
                outbuf.write(buf, 0, len);
            }
            return outbuf.toByteArray();
        } catch (final IOException unexpected) {
            throw new IllegalStateException("This should never happen.", unexpected);
        }
    }

    /**
     * chunkSize is checked first, so a value below 1 throws even when the string is null or empty.
     */
    private static String[] split(final String str, final int chunkSize) {
        if (chunkSize < 1) {
            throw new IllegalArgumentException();
        }
        if (Strings.isNullOrEmpty(str)) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        int len = str.length();
        List<String> list = new ArrayList<>();
        int splitIndex = 0;
        int start = 0;
        while (splitIndex < len) {
            splitIndex += chunkSize;
            // Clamping to len makes the last piece shorter instead of reading past the end.
            splitIndex = Math.min(splitIndex, len);
            list.add(str.substring(start, splitIndex));
            start = splitIndex;
        }
        return list.toArray(String[]::new);
    }
}
