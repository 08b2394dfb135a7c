/*
 * Text keylist column that maps a stored key to its keylist value on load and a value back to its
 * key on store, passing the input through unchanged when the keylist has no match.
 */
package xcnf.core.view.column;

import java.util.Objects;

public final class ColumnDescKeylistReverseText extends ColumnDescKeylistText {

  @Override
  public Object loadValue(Object value) {
    Object v = keylist.getValue(value);
    if (v == null) {
      v = value;
    }
    return super.loadValue(v);
  }

  @Override
  public String getStoreValueFor(Object value) {
    Object k = keylist.getKey(Objects.toString(value));
    if (k == null) {
      k = value;
    }
    return super.getStoreValueFor(k);
  }
}
