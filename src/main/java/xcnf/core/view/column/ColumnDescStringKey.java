/*
 * Hidden key column that looks, in a column array, for another column with the same table synonym
 * and database column, and keeps the index of the first match.
 */
package xcnf.core.view.column;

public final class ColumnDescStringKey extends ColumnDescString {

  /**
   * -1 means not found yet; once set, later calls return it even for a different array.
   */
  private int myKeyIndex = -1;

  @Override
  public boolean isHiddenKey() {
    return true;
  }

  @Override
  public int getKeyIndex(AbstractColumnDesc[] columnDescs) {
    if (myKeyIndex == -1) {
      for (var k = 0; k < columnDescs.length; k++) {
        // Skips its own position; with no match the index stays -1 and the search runs again on
        // the next call.
        if (k != columnIndex
            && getTableSyn().equals(columnDescs[k].getTableSyn())
            && dbColumn.equals(columnDescs[k].dbColumn)) {
          myKeyIndex = k;
          break;
        }
      }
    }
    return myKeyIndex;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }

}
