/*
 * String column that stores text as a SQL expression. The value is wrapped in parentheses and
 * prefixed with XMLType.createXML for type code 2007. Text over 1000 characters is split into
 * 1000-character pieces, each wrapped in to_clob and joined by ||.
 */
package xcnf.core.view.column;

import com.google.common.base.Splitter;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class ColumnDescClob extends ColumnDescString {

  private static final int XMLTYPE_TYPE_NAME    = 2007;
  private static final int VARCHAR2_MAX_LENGTH  = 4000; //!< Maximum size.
  private static final int VARCHAR2_THRESHOLD   = 1000; //!< Minimal number of characters to switch to CLOB.

  /**
   * @see AbstractColumnDesc#getResultSetValue(ResultSet,int)
   */
  @Override
  public Object getResultSetValue(ResultSet resultSet, int columnIndex) throws SQLException {
    return loadValue(resultSet.getString(columnIndex));
  }

  @Override
  public String getStoreValueFor(Object value) {
    // Null is stored as the SQL literal null, not as a Java null.
    return value == null ? "null" : prefixValueToStore(value);
  }

  private String prefixValueToStore(Object value) {
    String valueToStore = value.toString();
    StringBuilder buf = new StringBuilder(valueToStore.length());
    if (sqlType == XMLTYPE_TYPE_NAME) {
      buf.append("XMLType.createXML");
    }
    buf.append('(');
    buildValueToStore(buf, valueToStore);
    buf.append(')');
    return buf.toString();
  }

  private StringBuilder buildValueToStore(final StringBuilder buf, final String valueToStore) {
    if (valueToStore.length() <= VARCHAR2_THRESHOLD) {
      return escapeValueToStore(buf, valueToStore);
    }
    for (String valueChunk : Splitter.fixedLength(VARCHAR2_THRESHOLD).split(valueToStore)) {
      buf.append("to_clob(");
      escapeValueToStore(buf, valueChunk);
      buf.append(")||");
    }
    // Drops the trailing || after the last chunk. For example, 2500 characters give three to_clob
    // pieces of 1000, 1000 and 500 characters.
    buf.setLength(buf.length() - "||".length());
    return buf;
  }

}
