package xcnf.core.view.column;

import xcnf.core.jdbc.JDBCTypes;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.LongEditor;

/**
 * Models a column with a long column type.
 * ColumnDesc is a description of the layout of the columns in a table in the database.
 */
public class ColumnDescLong extends AbstractColumnDescDecimal {

  /**
   * A column built this way has a null column name.
   */
  public ColumnDescLong() {
    this(null);
  }

  public ColumnDescLong(String columnName) {
    super(columnName);
  }

  public ColumnDescLong(String tableSyn, String dbColum) {
    super(tableSyn, dbColum);
  }

  @Override
  public final Class<Long> getColumnClass() {
    return Long.class;
  }

  @Override
  public Editor<?> newEditor() {
    return Editors.initalizeEditor(getViewContext(), new LongEditor(), null);
  }

  @Override
  public boolean check() {
    // Only exact numeric SQL types can back this column.
    return JDBCTypes.isExactNumeric(sqlType);
  }

  @Override
  public Long loadValue(Object value) {
    // Null stays null; any other value is converted to a Long.
    return value == null ? null : loadLongValueOf(value);
  }

  @Override
  public Long parseValue(Object value) {
    // Only String input is accepted; anything else throws ClassCastException, and a non-numeric
    // string throws NumberFormatException.
    return Long.valueOf((String) value);
  }
}
