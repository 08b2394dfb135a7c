/*
 * Acts as a hidden key for a date column: getKeyIndex finds and caches the index of another
 * descriptor with the same table synonym and database column.
 */
package xcnf.core.view.column;

/**
 * Versteckter Schlüssel für eine Datumsspalte.
 */
public final class ColumnDescDateKey extends ColumnDescDate {

  private int myKeyIndex = -1;

  /**
   * Datumsschlüssel erstellen.
   */
  public ColumnDescDateKey() {
  }

  @Override
  public boolean isHiddenKey() {
    return true;
  }

  @Override
  public int getKeyIndex(final AbstractColumnDesc[] columnDescs) {
    // -1 means not yet found, so the search runs again on each call until it finds a match. Its
    // own columnIndex is skipped, and the first match is kept.
    if (myKeyIndex == -1) {
      for (int k = 0; k < columnDescs.length; k++) {
        if (k != columnIndex && getTableSyn().equals(columnDescs[k].getTableSyn()) && dbColumn.equals(columnDescs[k].dbColumn)) {
          myKeyIndex = k;

          break;
        }
      }
    }

    return myKeyIndex;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;

    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }
}
