package xcnf.core.view.column;

/**
 * Versteckte Integer-Spalte mit Primaerschluessel.
 */
public final class ColumnDescIntegerKey
    extends ColumnDescInteger {

  /**
   * -1 means not yet found; a found index is cached for later calls.
   */
  private int myKeyIndex = -1;

  /** Liefert <b>true</b> */
  @Override
  public boolean isHiddenKey() {
    return true;
  }

  /**
   * Sucht eine andere Spalte mit gleicher Tabelle und gleicher DB-Spalte.
   * 
   * @return Array-Index dieser Spalte oder -1, falls keine gefunden wurde.
   */
  @Override
  public int getKeyIndex(final AbstractColumnDesc[] columnDescs) {
    // While no match has been found the scan repeats on each call, so a miss is never cached.
    if (myKeyIndex == -1) {
      for (int k = 0; k < columnDescs.length; k++) {
        // Skips this column itself, so only another column on the same table and db column counts.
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
