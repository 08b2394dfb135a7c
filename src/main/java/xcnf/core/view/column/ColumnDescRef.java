/*
 * Store value is the text in single quotes with inner quotes doubled, e.g. O'Hara becomes
 * 'O''Hara'; null is stored as the unquoted literal null.
 */
package xcnf.core.view.column;

/**
 * Spalten desc für Fremdschlüssel innerhalb der Tabelle.
 *
 */
public final class ColumnDescRef extends ColumnDescString {

  @Override
  public String getStoreValueFor(Object value) {
    if (value == null) {
      return "null";
    }
    var valueString = value.toString();
    var buf = new StringBuilder(valueString.length() + 2);
    return escapeValueToStore(buf, valueString).toString();
  }

}
