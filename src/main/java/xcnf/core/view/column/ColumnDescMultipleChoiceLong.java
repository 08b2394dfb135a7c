/*
 * Long column whose value is a bit set picking keys of a keylist. parseParams reads the keylist
 * name, key column and value column from the params text and a quoted separator from typeParams,
 * then resolves the keylist. The lazily built MultipleChoiceLongRenderer and loadInitialValue
 * depend on those results, so parseParams must run before either is used. Searching uses a
 * MultipleChoiceSelectField whose value becomes a Condition through
 * ColumnDescs.buildMultipleChoiceSelectTerm.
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
import xcnf.core.view.column.renderer.MultipleChoiceLongRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.MultipleChoiceSelectField;

/**
 * Column that represents a long which is a bit set. The bit set determines which keys of a keylist are
 * refered.
 *
 */
public final class ColumnDescMultipleChoiceLong extends ColumnDescLong {

  private static final Logger logger = LoggerFactory.getLogger(ColumnDescMultipleChoiceLong.class);
  /**
   * Second and third params tokens; they are only handed on to the renderer's init.
   */
  private String myKeyColumn, myValueColumn;
  /**
   * Text between the first pair of double quotes in typeParams, or null when there is no such
   * pair.
   */
  private String mySeparator;
  /**
   * Keylist resolved in parseParams; loadInitialValue uses it to map display values to their keys.
   */
  private Keylist<Long, String> myKl;

  @Override
  public void parseParams() {
    // The first three whitespace-separated tokens of this text are keylist name, key column and
    // value column, in that order.
    var params = parseClasses();
    try {
      var tok = new StringTokenizer(params);
      var keylistName = tok.nextToken();
      setKeylistName(keylistName);
      myKeyColumn = tok.nextToken();
      myValueColumn = tok.nextToken();

      // The separator is searched in the full typeParams, not in the params text left by
      // parseClasses.
      mySeparator = parseSeparator(typeParams);

      myKl = ViewContexts.getKeylist(getViewContext(), keylistName);
    } catch (NoSuchElementException exc) {
      // Fewer than three tokens makes nextToken throw; that is reported as an
      // IllegalArgumentException naming typeParams.
      throw new IllegalArgumentException("can't parse params " + typeParams, exc);
    }
  }

  /**
   * Returns the text between the first two double quotes, e.g. ab "; " cd gives "; ", and null
   * when the opening or the closing quote is missing.
   */
  private static String parseSeparator(String params) {
    var startPos = params.indexOf('"');
    if (startPos == -1) {
      return null;
    }
    var endPos = params.indexOf('"', startPos + 1);
    if (endPos == -1) {
      return null;
    }
    return params.substring(startPos + 1, endPos);
  }

  public final Keylist<Long, String> getKeylist() {
    return myKl;
  }

  @Override
  public Object loadInitialValue(Object value) {
    if (value instanceof String stringValue) {
      // an empty string counts as no selection, i.e. zero
      if (stringValue.isEmpty()) {
        // Goes through loadValue like non-string values, unlike the summed result below.
        return loadValue((long) 0);
      }

      // the value may hold several keylist values; their keys are summed up
      long result = 0;
      var tok = new StringTokenizer(stringValue);
      while (tok.hasMoreTokens()) {
        var key = myKl.getKey(tok.nextToken());
        if (key != null) {
          result += key;
        } else {
          try {
            // unknown token: try to read the whole value as a number
            return Long.valueOf(stringValue);
          } catch (NumberFormatException ignored) {
            // When the whole value is not a number either, the token adds nothing and the loop
            // goes on with the next token.
            Loggers.logIgnoredThrowable(logger, ignored);
          }
        }
      }
      // Returned as a Long directly, without passing through loadValue.
      return result;
    }
    // Non-string input, including null, is left to the inherited loadValue.
    return loadValue(value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueForSort(int rowIndex, Object value) {
    // With a renderer set, sorting uses the renderer's sort text for the cell; without one, the
    // raw value.
    if (getCellRenderer() != null) {
      return getCellRenderer().getSortText(getViewModel(), value, rowIndex, columnIndex);
    }
    return value;
  }

  @Override
  public CellRenderer getRenderer() {
    // Built once, and only when a keylist name is set; otherwise the current renderer is returned,
    // which may be null.
    if (getKeylistName().isPresent() && getCellRenderer() == null) {
      setCellRenderer(new MultipleChoiceLongRenderer(getViewContext()));
      ((MultipleChoiceLongRenderer) getCellRenderer()).init(getKeylistName().get(),
          myKeyColumn, myValueColumn, mySeparator);
    }
    return getCellRenderer();
  }

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

  @Override
  public MaskField createSelectField() {
    var mcsf = new MultipleChoiceSelectField();
    // Multiple edit and select mode let the search field take several choices.
    mcsf.setMultipleEdit(true);
    mcsf.setSelectMode(true);
    return mcsf;
  }

  @Override
  public boolean loadSelectValue(String value) {
    // A null select value means no bits selected; text that is not a long makes Long.valueOf throw
    // NumberFormatException.
    setSelectValue(value == null ? 0L : Long.valueOf(value));
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object checkValue(Object value) {
    // Values pass through unchanged; no range or key check is made.
    return value;
  }

  @SuppressWarnings("unchecked")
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
    var that = (ColumnDescMultipleChoiceLong) object;
    // The resolved keylist itself is not compared, only the column names and separator.
    return Objects.equals(this.myKeyColumn, that.myKeyColumn)
        && Objects.equals(this.myValueColumn, that.myValueColumn)
        && Objects.equals(this.mySeparator, that.mySeparator)
        && super.equals(object);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return 31 * super.hashCode() + Objects.hash(myKeyColumn, myValueColumn, mySeparator);
  }

}
