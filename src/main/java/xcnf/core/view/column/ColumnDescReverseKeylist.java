/*
 * Integer column whose values must be keys of a keylist with Integer keys. parseParams takes the
 * first whitespace-separated word left after parseClasses as keylist name and resolves it.
 * checkValue then rejects any value that is not a key, so parseParams must have run first.
 */
package xcnf.core.view.column;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.NoSuchElementException;
import java.util.Objects;

import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;

/**
 * Spalten desc für reverse Keylists mit Integer keys
 *
 */
public final class ColumnDescReverseKeylist extends ColumnDescInteger {

  private Keylist<Integer, ?> myKeylist;

  @Override
  public void parseParams() {
    var remainingParameters = parseClasses();
    final var firstRemainingParameter = Splitter.on(CharMatcher.breakingWhitespace())
        .split(remainingParameters).iterator().next();
    myKeylist = ViewContexts.getKeylist(getViewContext(), firstRemainingParameter);
  }

  @Override
  public Object checkValue(Object value) {
    // Expects a String holding a decimal integer: another type throws ClassCastException,
    // non-numeric text throws NumberFormatException, and an unknown key throws
    // NoSuchElementException.
    if (!myKeylist.containsKey(Integer.valueOf((String) value))) {
      throw new NoSuchElementException(
          String.format("'%s' ist kein definierter Schlüsselwert!", value));
    }
    // The value comes back unchanged, still as the original String.
    return value;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    var that = (ColumnDescReverseKeylist) object;
    // The resolved keylists are compared through their own equals.
    return Objects.equals(this.myKeylist, that.myKeylist)
        && super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hash(myKeylist);
  }

}
