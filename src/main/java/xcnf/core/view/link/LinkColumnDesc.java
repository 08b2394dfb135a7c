/*
 * Holds one master-to-detail column pairing of a link, which load fills from a row of QUERY. When
 * one side's column name is missing, it is copied from the other side, and keyLink is decoded from
 * the KEY_LINK value.
 */
package xcnf.core.view.link;

import com.google.common.base.MoreObjects;

import java.sql.ResultSet;
import java.sql.SQLException;

import xcnf.core.jdbc.SqlTools;

public final class LinkColumnDesc {

  /**
   * LINK_NAME is selected first so callers can read it themselves and let load start at the next
   * column. Callers append the where clause that matches the link names.
   */
  static final String QUERY = "select C.LINK_NAME,C.MASTER_COLUMN,C.DETAIL_COLUMN,C.KEY_LINK"
                            + " from XCNF_LINK_COLUMN C join XCNF_LINK L on C.MASTER_VIEW=L.MASTER_VIEW ";

  private String masterColumn;
  private String detailColumn;
  private boolean keyLink;

  /**
   * Reads three consecutive columns from start and returns the index after them: start 2 reads
   * columns 2, 3 and 4 and returns 5. If both names are null, both stay null.
   */
  int load(int start, ResultSet resultSet) throws SQLException {
    masterColumn = resultSet.getString(start++);
    detailColumn = resultSet.getString(start++);
    if (detailColumn == null) {
      detailColumn = masterColumn;
    }
    if (masterColumn == null) {
      masterColumn = detailColumn;
    }
    keyLink = SqlTools.getXcnfEncodedBooleanFrom(resultSet, start++);
    return start;
  } // load

  //
  // Public getter / setters
  //

  public boolean isKeyLink() {
    return keyLink;
  }

  public String getDetailColumn() {
    return detailColumn;
  }

  public String getMasterColumn() {
    return masterColumn;
  }

  //
  // Overrides java.lang.Object
  //

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                      .add("masterColumn", masterColumn)
                      .add("detailColumn", detailColumn)
                      .add("keyLink", keyLink)
                      .toString();
  }
}
