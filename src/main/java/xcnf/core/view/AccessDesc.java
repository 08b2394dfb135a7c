package xcnf.core.view;

/**
 * Describes one table written by a view: its synonym in the query, schema and name, the view
 * columns that hold its primary key, and the view columns stored into it.
 */
public class AccessDesc implements Cloneable {

  private final String tableSyn;
  private final String dbSchema;
  private final String dbTable;
  private int[] index;
  private int[] pkIndex;

  public AccessDesc(String tableSyn, String dbSchema, String dbTable, int[] index, int[] pkIndex) {
    this.tableSyn = tableSyn;
    this.dbSchema = dbSchema;
    this.dbTable = dbTable;
    this.index = index;
    this.pkIndex = pkIndex;
  }

  public String getTableSyn() {
    return tableSyn;
  }

  public String getDbSchema() {
    return dbSchema;
  }

  public String getDbTable() {
    return dbTable;
  }

  /**
   * @return the view column indexes stored into the table
   */
  public int[] getIndex() {
    return index;
  }

  public void setIndex(int[] index) {
    this.index = index;
  }

  /**
   * @return the view column indexes of the table's primary key
   */
  public int[] getPkIndex() {
    return pkIndex;
  }

  public void setPkIndex(int[] pkIndex) {
    this.pkIndex = pkIndex;
  }

  @Override
  public AccessDesc clone() {
    try {
      AccessDesc clone = (AccessDesc) super.clone();
      // The arrays are copied, so writing to the clone's arrays leaves this object unchanged; the
      // strings are shared. A null index or pkIndex makes this throw NullPointerException.
      clone.index = index.clone();
      clone.pkIndex = pkIndex.clone();
      return clone;
    } catch (CloneNotSupportedException exc) {
      // This class implements Cloneable, so Object.clone does not throw here.
      throw new IllegalStateException(exc);
    }
  }
}
