/*
 * Reads view data in chunks by holding a connection, a statement and a scrollable result set open
 * between calls. executeQuery opens them and sets hasMore, and each loadViewModel fills the model
 * with up to the retrieval size of rows. closeQuietly releases all three and clears hasMore once
 * the cursor runs out or a read fails. With the retrieval size left at -1, both calls fall back to
 * AbstractDbi.
 */
package xcnf.core.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.ViewQuery;

/**
 * a version of AbstractDbi to read records on demand.
 * When a retrieval size is set, executeQuery keeps the cursor open
 * and each call of loadViewModel reads the next chunk of at most
 * retrieval size records. Without a retrieval size it behaves
 * like AbstractDbi.
 */
public final class SimpleSequentialDbi extends AbstractDbi implements SequentialDbi {

    private static final Logger logger = LoggerFactory.getLogger(SimpleSequentialDbi.class);

    /**
     * Opened in executeQuery and held here until closeQuietly closes it; it must stay open while
     * chunks are read.
     */
    private Connection conn;

    @Deprecated(forRemoval = true)
    private Statement statement;

    /**
     * cursor over all DBI Records
     */
    private ResultSet resultSet;

    /**
     * -1 means no retrieval size; setRetrievalSize must come before executeQuery, since both
     * executeQuery and loadViewModel check this value.
     */
    private int size = -1;

    /**
     * indicator if more results to fetch
     */
    private boolean hasMore;

    public SimpleSequentialDbi(final boolean uninterruptible) {
        super(uninterruptible);
    }

    /**
     * no fetch size is set, records are read in chunks of the retrieval size
     */
    @Override
    protected void setFetchSize(final ResultSet resultSet, final int size) {
    }

    @Override
    public void setRetrievalSize(int chunkSize) {
        this.size = chunkSize;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public void executeQuery(final ViewModel viewModel) throws SQLException {
        if (size == -1) {
            super.executeQuery(viewModel);
            return;
        }

        if (isQueryEmpty()) {
            return;
        }
        try {
            // The query is built with the limit applied and without ordering, then decorated for
            // the view desc.
            final var viewQuery = decorateQuery(viewModel.getViewDesc(), buildQuery(viewModel, true, false));

            final String sql = viewQuery.getSQL();
            List<Object> bindings = viewQuery.getBindings();

            conn = viewModel.getViewContext().getDataSource().getConnection();
            if (bindings.isEmpty()) {
                statement = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                resultSet = statement.executeQuery(sql);
            } else {
                statement = conn.prepareStatement(viewQuery.getSQL(), java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);

                final var argArray = bindings.toArray();
                // JDBC parameters are 1-based, so binding i goes to index i + 1.
                for (int i = 0; i < argArray.length; i++) {
                    ((PreparedStatement) statement).setObject(i + 1, argArray[i]);
                }
                resultSet = ((PreparedStatement) statement).executeQuery();
            }
            lastQuery = viewQuery;

        } catch (final SQLException sqle) {
            // Releases whatever was already opened before the error is passed on, so a failed
            // query keeps no connection.
            closeQuietly();
            throw sqle;
        }
        // Set even if the result has no rows; it becomes false only when a later load reaches the
        // end.
        hasMore = true;
    }

    @Override
    public ViewModel loadViewModel(final ViewModel viewModel) {
        if (size == -1) {
            return super.loadViewModel(viewModel);
        }
        viewModel.setDbi(this);
        // Once the cursor has been closed, further calls leave the model's data untouched.
        if (resultSet == null) {
            return viewModel;
        }
        try {
            loadValues(viewModel);
        } catch (final SQLException exc) {
            // A read error ends the sequence: the cursor is closed and the error is passed on,
            // since the chunk in the model is incomplete.
            logger.debug("", exc);
            closeQuietly();
            throw new IllegalStateException("can't load " + viewModel.getViewDesc().getViewName(), exc);
        }

        return viewModel;
    }

    private void loadValues(final ViewModel viewModel) throws SQLException {
        viewModel.init(size);

        final var cds = viewModel.getAllColumnDescs();

        // Daten einlesen
        int row = 0;
        // Example: with size 100 and 250 rows, three calls load 100, 100 and 50 rows; the third
        // finds the end, resizes to 50 and closes. With exactly 200 rows, the second call ends
        // without seeing the end, so hasMore stays true and a third call yields an empty model.
        while (row < size) {
            if (!resultSet.next()) {
                viewModel.resize(row);
                closeQuietly();
                if (size == -1) {
                    size = row;
                }
                break;
            }

            for (int k = 0; k < cds.length; k++) {
                // Column k of the model reads result set column k + 1, so the select list must
                // follow the order of getAllColumnDescs.
                viewModel.getRawModel().loadValue(resultSet.getObject(k + 1), row, k);
            }
            ++row;
        }
    }

    public void closeQuietly() {
        // Each resource is closed in its own try so a failure on one does not keep the others
        // open; clearing the fields afterwards makes repeated calls harmless.
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (final SQLException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
        }
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (final SQLException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (final SQLException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
        }
        resultSet = null;
        statement = null;
        conn = null;
        hasMore = false;
    }

    /**
     * reinitialize dbi
     */
    @Override
    public final void reset() {
        // Closes and clears only the statement before the base reset.
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (final SQLException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
        }
        statement = null;
        super.reset();
    }

    public static String getRowNumConstraint(final ViewModel viewModel) {
        return getRowNumConstraint(getLimit(viewModel.getViewDesc(), estimateMaxRowNum(viewModel)));
    }
}
