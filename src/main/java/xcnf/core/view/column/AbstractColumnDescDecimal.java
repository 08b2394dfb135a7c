/*
 * Base for integer-valued column descriptions. It turns database or text values into Integer or
 * Long, checks typed input against the column's precision, and builds select conditions by parsing
 * the select text. When a keylist name is set, cells are rendered through that keylist. Both load
 * methods try the exact boxed type first, then any Number, then text parsing. Text parsing cuts
 * off at a decimal point or comma and reports failures as IllegalArgumentException naming the
 * column and the view.
 */
package xcnf.core.view.column;

import java.text.ParseException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.IntegerTermParser;
import xcnf.core.parser.LexException;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.KeylistRenderer;
import xcnf.core.view.query.Condition;

public abstract class AbstractColumnDescDecimal extends AbstractColumnDesc {

  private static final Logger logger = LoggerFactory.getLogger(AbstractColumnDescDecimal.class);

  /**
   * Empty unless setKeylistName is called; once present, getRenderer switches to a keylist
   * renderer.
   */
  private Optional<String> keylistName = Optional.empty();

  AbstractColumnDescDecimal() {
    this(null);
  }

  AbstractColumnDescDecimal(String columnName) {
    super(columnName);
  }

  AbstractColumnDescDecimal(String tableSyn, String dbColum) {
    super(tableSyn, dbColum);
  }

  public Optional<String> getKeylistName() {
    return keylistName;
  }

  public void setKeylistName(String keylistName) {
    // Optional.of throws NullPointerException on null, and there is no way back to empty.
    this.keylistName = Optional.of(keylistName);
  }

  /**
   * @see AbstractColumnDesc#newSelectEditor()
   */
  @Override
  public Editor<?> newSelectEditor() {
    return newEditor();
  }

  @Override
  public CellRenderer getRenderer() {
    // Builds the keylist renderer only on the first call while no cell renderer is stored. Later
    // calls go to the inherited lookup.
    if (keylistName.isPresent() && getCellRenderer() == null) {
      Keylist<?, ?> keylist = ViewContexts.getKeylist(getViewContext(), keylistName.get());
      setCellRenderer(new KeylistRenderer<>(getViewContext(), keylist));
      return getCellRenderer();
    }
    return super.getRenderer();
  }

  final Integer loadIntegerValueOf(Object value) {
    if (value instanceof Integer) {
      return (Integer) value;
    }
    if (value instanceof Number) {
      // Other numbers are narrowed by intValue, so a Double 3.9 loads as 3.
      return ((Number) value).intValue();
    }
    return loadValueAsStringToInteger(value);
  }
  
  private final Integer loadValueAsStringToInteger(Object value) {
    if (value == null) {
      return null;
    }
    String stringValue = value.toString().trim();
    // Blank text loads as null rather than failing.
    if (stringValue.isEmpty()) {
      return null;
    }
    try {
      return Integer.valueOf(stringValue);
    } catch (final NumberFormatException failure) {
      // Fallback for decimal text: the digits before the first '.' (or the first ',' if there is
      // no '.') are parsed. So "12.50" and "12,5" both load as 12, while "abc" has no separator
      // and fails.
      int pos = stringValue.indexOf('.');
      if (pos == -1) {
        pos = stringValue.indexOf(',');
      }
      if (pos != -1) {
        try {
          return Integer.valueOf(stringValue.substring(0, pos));
        } catch (final NumberFormatException ignored) {
          // If the prefix is also unparsable, as in "x.5", this failure is only logged and the
          // original exception is thrown below.
          Loggers.logIgnoredThrowable(logger, ignored);
        }
      }
      throw newColumnValueLoadFailure(value, failure);
    }
  }

  final Long loadLongValueOf(Object value) {
    if (value instanceof Long) {
      return (Long) value;
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return loadValueAsStringToLong(value);
  }
  
  /**
   * Like the Integer variant, null or blank text loads as null instead of failing.
   */
  private final Long loadValueAsStringToLong(Object value) {
    if (value == null) {
      return null;
    }
    String stringValue = value.toString().trim();
    if (stringValue.isEmpty()) {
      return null;
    }
    try {
      return Long.valueOf(stringValue);
    } catch (final NumberFormatException failure) {
      int pos = stringValue.indexOf('.');
      if (pos == -1) {
        pos = stringValue.indexOf(',');
      }
      if (pos != -1) {
        try {
          return Long.valueOf(stringValue.substring(0, pos));
        } catch (final NumberFormatException ignored) {
          Loggers.logIgnoredThrowable(logger, ignored);
        }
      }
      throw newColumnValueLoadFailure(value, failure);
    }
  }

  private IllegalArgumentException newColumnValueLoadFailure(Object value, NumberFormatException failure) {
    return new IllegalArgumentException("can't load value " + value + " into column " + getColumnName() + " of view " + viewName, failure);
  }

  @Override
  public String getStoreValueFor(Object value) {
    return value != null ? value.toString() : null;
  }

  @Override
  public Object checkValue(Object value) {
    if (value instanceof String) {
      String val = (String) value;
      // Empty text is accepted as is, so clearing a field never fails here.
      if (val.isEmpty()) {
        return value;
      }
      try {
        // The parse result is discarded; the call only serves to raise an exception on malformed
        // text.
        parseValue(val);
      } catch (final NumberFormatException | ParseException exc) {
        throw new IllegalArgumentException("Kein g\u00fcltiger Wert", exc);
      }
      // Digits are counted as raw length minus a leading minus sign. With precision 3, "-123"
      // passes and "1234" fails.
      int length = val.length();
      if (val.startsWith("-")) {
        length--;
      }
      if (getDataPrecision().isPresent() && length > getDataPrecision().get()) {
        throw new IllegalArgumentException("Max. Anzahl von " + getDataPrecision().get() + " Stellen \u00fcberschritten!");
      }
      return value;
    }
    // Values that are not Strings are not validated and yield null.
    return null;
  }

  @Override
  protected Condition getSelectTerm() throws LexException {
    // The select value's text is parsed together with the column SQL; a LexException passes to the
    // caller.
    return IntegerTermParser.parseCondition(getColumnSQL(), getSelectValue().toString());
  }

  @Override
  public String xmlType() {
    // Precision 5 gives "Integer[5]"; without a precision the result is "Integer[-1]".
    return "Integer[" + String.valueOf(getDataPrecision().orElse(-1)) + "]";
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    AbstractColumnDescDecimal that = (AbstractColumnDescDecimal) object;
    if (!Objects.equals(keylistName, that.keylistName)) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }
}
