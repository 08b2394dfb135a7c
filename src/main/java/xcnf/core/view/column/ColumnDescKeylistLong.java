package xcnf.core.view.column;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.KeylistLongRenderer;

/**
 * Models a column with a long column type, have an displayed keystring
 * may be of type number.
 */
public class ColumnDescKeylistLong extends ColumnDescKeylist<Long, String> {
  private static final Logger logger = LoggerFactory.getLogger(ColumnDescKeylistLong.class);

  @Override
  protected Object mapValueToKey(Object key) {
    return loadLongValueOf(key);
  }

  @Override
  public Object xmlObject(String s) {
    // A null or empty string yields null; any other non-numeric text throws NumberFormatException.
    return Strings.isNullOrEmpty(s) ? null : Long.valueOf(s);
  }

  @Override
  public boolean loadSelectValue(String selectValue) {
    // A null value clears the filter; any other value is tried first as a number, then as a
    // keystring of the keylist, then kept as the raw string.
    if (selectValue != null) {
      try {
        setSelectValue(Long.valueOf(selectValue));
      } catch (NumberFormatException exc) {
        logger.debug("", exc);
        // Input that is not a number is looked up as a displayed keystring to get its key.
        setSelectValue(getKeylist().getKey(selectValue));
        if (getSelectValue() == null) {
          // A string the keylist does not know is kept as typed rather than dropped.
          setSelectValue(selectValue);
        }
      }
    } else {
      setSelectValue(null);
    }
    // Always reports false, for every input.
    return false;
  }

  @Override
  public CellRenderer getRenderer() {
    // The renderer is created on first use and reused after that; a keylist renderer of the type
    // params gets the keylist from the superclass.
    if (getCellRenderer() == null) {
      setCellRenderer(new KeylistLongRenderer(getViewContext(), getKeylist()));
    }
    return super.getRenderer();
  }
}
