/*
 * Column for a row's edit state, held as the State enum. It has no XML type, throws on any attempt
 * to build a search condition, and check always passes.
 */
package xcnf.core.view.column;

import com.google.common.base.Strings;

import java.util.Objects;

import xcnf.core.view.query.Condition;

public final class ColumnDescState extends AbstractColumnDesc {

  public static enum State {
    INSERTED, UPDATED, DELETED
  }

  public ColumnDescState(String columnName, String columnLabel) {
    // A null column name throws NullPointerException here.
    super(Objects.requireNonNull(columnName));

    // Label falls back to the column name when null or empty, and the mask label follows it.
    this.columnLabel = !Strings.isNullOrEmpty(columnLabel) ? columnLabel : columnName;
    this.maskLabel = this.columnLabel;
  }

  @Override
  public String xmlType() {
    return null;
  }

  @Override
  protected Condition getSelectTerm() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Class<?> getColumnClass() {
    return State.class;
  }

  @Override
  public boolean check() {
    return true;
  }

}
