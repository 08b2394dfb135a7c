/*
 * Long column flagged as a hidden key that finds and caches the index of another column with the
 * same table synonym and database column.
 */
package xcnf.core.view.column;

/**
 * Models a column with a long column type use as primary key.
 */
public final class ColumnDescLongKey extends ColumnDescLong {

  private int myKeyIndex = -1;

  @Override
  public boolean isHiddenKey() {
    return true;
  }

  @Override
  public int getKeyIndex(AbstractColumnDesc[] columnDescs) {
    // Searches skipping its own column index; with no match the index stays -1 and the search
    // repeats on each later call, while a found index is kept even if a different array is passed.
    if (myKeyIndex == -1) {
      for (int k = 0; k < columnDescs.length; k++) {
        if (k != columnIndex && getTableSyn().equals(columnDescs[k].getTableSyn())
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
    int result = super.hashCode();
    result = 31 * result;

    return result;
  }
}
