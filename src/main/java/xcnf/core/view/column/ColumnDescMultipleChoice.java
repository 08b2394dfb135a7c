/*
 * Integer column whose value combines several keylist choices into one number. parseParams reads
 * the keylist name, key column and value column as the first three tokens, plus a quoted separator
 * from the type params; these feed the MultipleChoiceRenderer, while getSelectTerm hands the
 * current select value to ColumnDescs. loadInitialValue turns whitespace-separated keystrings into
 * the sum of their keys, so parseParams must run before it.
 */
package xcnf.core.view.column;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.MultipleChoiceRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.MultipleChoiceSelectField;

public final class ColumnDescMultipleChoice extends ColumnDescInteger {
  private static final Logger logger = LoggerFactory.getLogger(ColumnDescMultipleChoice.class);

  private String myKeyColumn;
  private String myValueColumn;
  private String mySeparator;
  private Keylist<Integer, String> myKl;

  @Override
  public final boolean isEncoded() {
    return true;
  }

  @Override
  public void parseParams() {
    String params = parseClasses();
    try {
      StringTokenizer tokenizer = new StringTokenizer(params);
      String keylistName = tokenizer.nextToken();
      setKeylistName(keylistName);
      myKeyColumn = tokenizer.nextToken();
      myValueColumn = tokenizer.nextToken();
      // The separator comes from the raw typeParams, not the parsed classes string, and is null if
      // no quoted text is found.
      mySeparator = parseSeparator(typeParams);
      myKl = ViewContexts.getKeylist(getViewContext(), keylistName);
    } catch (NoSuchElementException exc) {
      throw new IllegalArgumentException("can't parse params " + typeParams, exc);
    }
  }

  /**
   * Returns the text between the first two double quotes; for example kl k v ";" gives ;. With no
   * quote or only one, returns null.
   */
  static String parseSeparator(String params) {
    int startPos = params.indexOf('"');
    if (startPos == -1) {
      return null;
    }
    int endPos = params.indexOf('"', startPos + 1);
    if (endPos == -1) {
      return null;
    } else {
      return params.substring(startPos + 1, endPos);
    }
  }

  public Keylist<Integer, String> getKeylist() {
    return myKl;
  }

  @Override
  public Object loadInitialValue(Object value) {
    if (value instanceof String v) {
      // An empty string loads as the value 0; values that are not strings go straight to
      // loadValue.
      if (v.isEmpty()) {
        return loadValue(0);
      }
      // Sums the keys of the whitespace separated keystrings.
      int result = 0;
      StringTokenizer tokenizer = new StringTokenizer(v);
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        Integer key = myKl.getKey(token);
        // For example, with "a" mapped to 1 and "b" to 4, "a b" gives 5.
        if (key != null) {
          result += key;
        } else {
          // An unknown token makes the whole string be tried as one integer, so "12" gives 12; if
          // that fails, the token is skipped and summing goes on.
          try {
            return Integer.valueOf(v);
          } catch (NumberFormatException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
          }
        }
      }
      return Integer.valueOf(result);
    }
    return loadValue(value);
  }

  @Override
  public Object getValueForSort(int r, Object v) {
    if (getCellRenderer() != null) {
      return getCellRenderer().getSortText(getViewModel(), v, r, columnIndex);
    } else {
      return v;
    }
  }

  @Override
  public CellRenderer getRenderer() {
    // The renderer is created only when a keylist name is set, and then only once; without a name,
    // null may be returned.
    if (getKeylistName().isPresent() && getCellRenderer() == null) {
      MultipleChoiceRenderer renderer = new MultipleChoiceRenderer(getViewContext());
      renderer.init(getKeylistName().get(), myKeyColumn, myValueColumn, mySeparator);
      setCellRenderer(renderer);
    }
    return getCellRenderer();
  }

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

  @Override
  public MaskField createSelectField() {
    MultipleChoiceSelectField mcsf = new MultipleChoiceSelectField();
    mcsf.setMultipleEdit(true);
    mcsf.setSelectMode(true);
    return mcsf;
  }

  @Override
  public boolean loadSelectValue(String value) {
    // A null select value becomes 0; a non-numeric string throws NumberFormatException.
    setSelectValue(value == null ? Integer.valueOf(0) : Integer.valueOf(value));
    return false;
  }

  @Override
  public Object checkValue(Object value) {
    return value;
  }

  @Override
  public Object checkSelectValue(Object value) {
    return value;
  }

  @Override
  protected Condition getSelectTerm() {
    return ColumnDescs.buildMultipleChoiceSelectTerm(getColumnSQL(), getSelectValue(), getModifier());
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    ColumnDescMultipleChoice that = (ColumnDescMultipleChoice) object;
    // Equal when class, key column, value column, separator and superclass state all match; the
    // keylist object itself is not compared.
    return Objects.equals(myKeyColumn, that.myKeyColumn)
        && Objects.equals(myValueColumn, that.myValueColumn)
        && Objects.equals(mySeparator, that.mySeparator)
        && super.equals(object);
  }

  @Override
  public int hashCode() {
    // Mixes the same three fields into the superclass hash, in line with equals.
    return 31 * super.hashCode() + Objects.hash(myKeyColumn, myValueColumn, mySeparator);
  }
}
