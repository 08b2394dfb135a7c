package xcnf.core.context;

import javax.sql.DataSource;

/**
 * The data source a view context reads its content from.
 */
public interface XCNFContentDataSource extends DataSource {
}
