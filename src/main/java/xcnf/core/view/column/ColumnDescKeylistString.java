/*
 * String column tied to a keylist that parseParams looks up by name. The keylist drives loading of
 * initial values, a lazily created KeylistStringRenderer, sort text and a distinct select mode,
 * which is on when the editor params contain '*'. In that mode getSelectTerm turns each
 * whitespace-separated select token into the keys of all base-model rows that share its displayed
 * value and builds a parameterized IN condition; otherwise selection falls back to the superclass.
 * parseParams must run before the keylist is used, and createSelectField before getSelectTerm,
 * since only it sets the distinct flag.
 */
package xcnf.core.view.column;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.LexException;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorFactory;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.KeylistStringRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectKlCombo;

/**
 * Models a column with a integer column type, have an displayed keystring
 * may be of number.
 */
public class ColumnDescKeylistString extends ColumnDescString {
  private static final Logger logger = LoggerFactory.getLogger(ColumnDescKeylistString.class);

  /**
   * Set by parseParams and null until then, so the renderer, the initial value lookup and the
   * distinct select term need parseParams to have run first.
   */
  protected Keylist<String, ?> myKeyList;
  /**
   * Set only by createSelectField; it stays false until that runs, which keeps getSelectTerm on
   * the superclass path.
   */
  private boolean isDistinct;

  @Override
  public void parseParams() {
    String klName = parseClasses();
    // Only the part before the first ':' names the keylist; for example "colors:extra" looks up
    // "colors", while a name with no colon is used untrimmed.
    int pos = klName.indexOf(':');
    if (pos != -1) {
      klName = klName.substring(0, pos).trim();
    }
    myKeyList = ViewContexts.getKeylist(getViewContext(), klName);
  }

  @Override
  public Object loadInitialValue(Object value) {
    if (value == null) {
      return null;
    }
    // A string is first looked up with the keylist's getKey; if that finds nothing it is parsed as
    // an Integer, and a non-number gives null. Any other non-null type throws
    // IllegalArgumentException.
    if (value instanceof String v) {
      Object key = myKeyList.getKey(v);
      if (key != null) {
        return key;
      }
      try {
        return Integer.valueOf(v);
      } catch (NumberFormatException exc) {
        Loggers.logIgnoredThrowable(logger, exc);
        return null;
      }
    }
    throw new IllegalArgumentException(value.toString());
  }

  @Override
  public Object getValueForSort(int r, Object v) {
    // Sorts by the renderer's sort text once a renderer has been set, otherwise by the raw value;
    // getRenderer creates the renderer lazily, so before that call raw values are used.
    if (getCellRenderer() != null) {
      return getCellRenderer().getSortText(getViewModel(), v, r, columnIndex);
    } else {
      return v;
    }
  }

  @Override
  public MaskField createDataField() {
    return new KeylistField();
  }

  @Override
  public MaskField createSelectField() {
    // A '*' anywhere in the editor params turns on distinct mode for both the combo and
    // getSelectTerm; null params leave it off.
    isDistinct = editorFactoryParams != null && editorFactoryParams.indexOf('*') != -1;
    SelectKlCombo skc = new SelectKlCombo(getViewContext(), isDistinct);
    skc.setMultipleEdit(true);
    return skc;
  }

  public Keylist<String, ?> getKeyList() {
    return myKeyList;
  }

  @Override
  public Object checkValue(Object value) {
    // Values pass through unchanged, with no type check.
    return value;
  }

  @Override
  public Object checkSelectValue(Object value) {
    return value;
  }

  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new KeylistStringRenderer(myKeyList));
    }
    return getCellRenderer();
  }

  @Override
  public Editor<? extends MaskField> getSelectEditor() {
    // The factory class named by editorFactoryType is instantiated; a full EditorFactory gets the
    // column itself, a legacy one only the params string. If the class can't be loaded or created,
    // the error is logged and a plain text editor is returned.
    try {
      LegacyEditorFactory<? extends MaskField, ? extends MaskField> editorFactoryLegacy = ViewContexts.newInstanceOf(
          getViewContext(), editorFactoryType, LegacyEditorFactory.class);
      return editorFactoryLegacy instanceof EditorFactory<? extends MaskField, ? extends MaskField> ef
          ? ef.getSelectEditor(getViewContext(), this)
          : editorFactoryLegacy.getSelectEditor(getViewContext(), editorFactoryParams);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
      logger.atError().setCause(exc).log("Can't create Editor: {}", editorFactoryType);
      return Editors.createTextEditor(getViewContext(), null);
    }
  }

  @Override
  public Condition getSelectTerm() throws LexException {
    if (!isDistinct) {
      return super.getSelectTerm();
    }

    String selectValueString = getSelectValue().toString().trim();
    // Blank select text gives an empty Condition.
    if (selectValueString.isEmpty()) {
      return Condition.of();
    }

    // Key and display column positions in the keylist's base model, used to scan every row for
    // each token.
    int valueIndex = myKeyList.getValueIndex();
    int keyIndex = myKeyList.getKeyIndex();
    ViewModel baseModel = myKeyList.getBaseModel();
    StringBuilder sql = new StringBuilder();
    List<Object> keys = new ArrayList<>();
    sql.append(getColumnSQL()).append(" in (");
    // Tokens are split on whitespace and the word "or" is skipped, so "a or b" selects the same as
    // "a b".
    StringTokenizer tokenizer = new StringTokenizer(selectValueString);
    boolean first = true;
    while (tokenizer.hasMoreTokens()) {
      String kl = tokenizer.nextToken();
      if ("or".equals(kl)) {
        continue;
      }
      Object key = kl;
      // Each token is taken as a key and mapped to its displayed value; an unknown key maps to "",
      // which then matches base rows whose value is null or empty.
      Object symbol = myKeyList.getValue(key);
      if (symbol == null) {
        symbol = "";
      }
      // Every base-model row whose displayed value equals that symbol adds its key, so keys that
      // share a symbol all go into the IN list. For example, with a=X and b=X, "a" gives "col in
      // (?,?)" bound to a and b.
      int rows = baseModel.getRowCount();
      for (int i = 0; i < rows; i++) {
        Object sym = baseModel.getValueAt(i, valueIndex);
        if (sym == null) {
          sym = "";
        }
        if (sym.equals(symbol)) {
          key = baseModel.getValueAt(i, keyIndex);
          if (first) {
            first = false;
          } else {
            sql.append(',');
          }
          // Keys are bound as parameters, in the order the rows come.
          sql.append('?');
          keys.add(key);
        }
      }
    }
    // If no row matched any token, first is still true and an empty Condition is returned instead
    // of "col in (".
    return first ? Condition.of() : Condition.of(sql.append(')').toString(), keys.toArray());
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Equal only to an object of exactly the same class that the superclass also finds equal;
    // neither field of this class is compared.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    // Scales the superclass hash by 31, so objects equal by equals still get equal hashes.
    int result = super.hashCode();
    result = 31 * result;

    return result;
  }
}
