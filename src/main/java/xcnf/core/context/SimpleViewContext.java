/*
 * View context backed by one XCNFDataSource, which is registered in the base class's registry
 * under its own class and read back from there. Instances come only from of(), which runs init
 * after construction. destroy tears the data source down and always closes it.
 */
package xcnf.core.context;

import com.google.common.base.MoreObjects;

import java.sql.SQLException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

public final class SimpleViewContext extends AbstractViewContext {

    private static final Logger logger = LoggerFactory.getLogger(SimpleViewContext.class);

    private SimpleViewContext(final String name, final XCNFDataSource dataSource) {
        super(name);
        // Rejecting null here means the registry never holds a null data source for this context.
        register(XCNFDataSource.class,
                Objects.requireNonNull(dataSource, "Data source must not be null."));
    }

    static SimpleViewContext of(final String name, final XCNFDataSource dataSource) {
        // init returns this with the narrowed type so construction and initialisation chain in one
        // expression.
        return new SimpleViewContext(name, dataSource).init();
    }

    @Override
    protected SimpleViewContext init() {
        super.init();
        return this;
    }

    @Override
    public XCNFDataSource getDataSource() {
        return getInstance(XCNFDataSource.class);
    }

    @Override
    public void destroy() {
        final XCNFDataSource dataSource = getDataSource();
        if (dataSource != null) {
            try {
                // A failure to destroy is only logged, so shutting down the context never throws
                // for these two exception types.
                dataSource.destroy();
            } catch (CannotGetJdbcConnectionException | SQLException exc) {
                logger.warn("Failed to destroy connection.", exc);
            } finally {
                // Placed in finally so the data source is closed even when destroy fails.
                dataSource.close();
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", getName())
                .add("dataSource", getDataSource())
                .toString();
    }
}
