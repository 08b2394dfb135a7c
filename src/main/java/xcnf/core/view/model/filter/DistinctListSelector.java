/*
 * Matches a row when the string form of its tested cell equals the string form of the selector
 * value, or of any element when that value is a collection; keylist entries among the elements
 * count by their key.
 */
package xcnf.core.view.model.filter;

import java.util.Collection;
import java.util.Objects;

import xcnf.core.keylist.Keylist;

/**
 * Selects the rows whose value is one of the values chosen from a keylist of distinct column
 * values.
 */
public class DistinctListSelector extends AbstractSelector {

  private final Keylist<?, ?> keylist;

  public DistinctListSelector(Keylist<?, ?> keylist) {
    this.keylist = keylist;
  }

  @Override
  public boolean match(int row) {
    Object value = getDiscriminatorCellValue(row);
    Object selected = getSelectorValue();
    // Comparing string forms lets a null cell match a null key and a cell 5 match a key "5"; an
    // empty collection matches no row.
    if (selected instanceof Collection<?> values) {
      return values.stream().map(entry -> entry instanceof Keylist.Entry<?, ?> e ? e.getKey() : entry)
          .anyMatch(key -> Objects.equals(Objects.toString(key, null), Objects.toString(value, null)));
    }
    return Objects.equals(Objects.toString(selected, null), Objects.toString(value, null));
  }

  @Override
  protected AbstractSelector makeEmptyClone() {
    DistinctListSelector clone = new DistinctListSelector(keylist);
    clone.setModel(getModel(), getColumnIndex());
    return clone;
  }
}
