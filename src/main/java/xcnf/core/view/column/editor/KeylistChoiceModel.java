/*
 * Presents a keylist as a three-column table model for picking several keys. The selection column
 * is held locally, while the key and symbol columns read through to the keylist's base view model.
 * setKeylist must be called before anything else, because it builds the column descriptors and
 * sizes the selection array that getRowCount reads. loadFromString fills the selection from
 * formula text whose keys are joined by "or". storeToString writes the selected keys back in that
 * form, quoting string keys.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import xcnf.core.context.ViewContext;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;

public final class KeylistChoiceModel extends SimpleViewModel {

  private static final long serialVersionUID = 1L;
  private static final String KEY_COLUMN_NAME = "Key";
  /**
   * Column positions of this model: getValueAt, setValueAt and isCellEditable switch on them, and
   * the cloned descriptors take KEY_INDEX and VALUE_INDEX as their column index.
   */
  static final int SEL_INDEX = 0;
  static final int KEY_INDEX = 1;
  static final int VALUE_INDEX = 2;

  private Keylist<?, ?> keylist;
  private ViewModel keylistViewModel;
  /**
   * Positions of the key and symbol columns inside the keylist's base model; getValueAt maps this
   * model's columns 1 and 2 onto them.
   */
  private int keyIndex;
  private int valueIndex;
  /**
   * One entry per base-model row, null until loaded, then Boolean.TRUE or FALSE; its length is
   * this model's row count.
   */
  private Object[] mySel;

  public KeylistChoiceModel(final ViewContext viewContext) {
    super(viewContext);
  }

  private static ColumnDescBoolean makeSelColumnDesc() {
    final ColumnDescBoolean selColumnDesc = new ColumnDescBoolean();
    selColumnDesc.columnName = "SEL";
    selColumnDesc.columnLabel = "Auswahl";
    selColumnDesc.maskLabel = "ausgewählt";
    selColumnDesc.editable = 2;
    selColumnDesc.columnPosition = 0;
    selColumnDesc.columnIndex = 0;
    selColumnDesc.setInitParams("false");
    selColumnDesc.editorFactoryType = BooleanEditor.class.getName();
    return selColumnDesc;
  }

  /**
   * The clone keeps the key descriptor's type and rendering, and only its names and its index
   * change to Key and KEY_INDEX.
   */
  private static AbstractColumnDesc cloneKeyColunDesc(final AbstractColumnDesc keyColunDesc) {
    final AbstractColumnDesc clonedKeyColunDesc = keyColunDesc.makeClone();
    clonedKeyColunDesc.columnName = KEY_COLUMN_NAME;
    clonedKeyColunDesc.columnLabel = KEY_COLUMN_NAME;
    clonedKeyColunDesc.maskLabel = KEY_COLUMN_NAME;
    clonedKeyColunDesc.columnIndex = KEY_INDEX;
    return clonedKeyColunDesc;
  }

  private static AbstractColumnDesc cloneValueColumnDesc(final AbstractColumnDesc valueColumnDesc) {
    final AbstractColumnDesc clonedValueColunDesc = valueColumnDesc.makeClone();
    clonedValueColunDesc.columnName = "SYMBOL";
    clonedValueColunDesc.columnLabel = "Schlüssel";
    clonedValueColunDesc.maskLabel = "Symbol";
    clonedValueColunDesc.columnIndex = VALUE_INDEX;
    return clonedValueColunDesc;
  }

  /**
   * Until this runs, mySel is null and getRowCount throws. The row count is fixed at the base
   * model's row count at the time of this call.
   */
  void setKeylist(final Keylist<?, ?> keylist) {
    this.keylist = keylist;
    this.keylistViewModel = keylist.getBaseModel();
    this.keyIndex = keylist.getKeyIndex();
    this.valueIndex = keylist.getValueIndex();

    final AbstractColumnDesc[] cds = {
        makeSelColumnDesc(),
        cloneKeyColunDesc(this.keylistViewModel.getColumnDesc(this.keyIndex)),
        cloneValueColumnDesc(this.keylistViewModel.getColumnDesc(this.valueIndex))
    };
    setColumnDesc(cds);
    init(0);

    this.mySel = new Object[this.keylistViewModel.getRowCount()];

    // The key column's index (KEY_INDEX, 1) is the one passed to setKeys.
    final int[] keys = new int[1];
    keys[0] = 1;
    setKeys(keys);
  }

  public Keylist<?, ?> getKeylist() {
    return this.keylist;
  }

  @Override
  public int getRowCount() {
    return this.mySel.length;
  }

  @Override
  public boolean isNew(final int rowIndex) {
    return this.keylistViewModel.isNew(rowIndex);
  }

  @Override
  public boolean canInsert(final boolean accessControl) {
    return false;
  }

  @Override
  public boolean isCellEditable(final int rowIndex, final int columnIndex) {
    switch (columnIndex) {
      case SEL_INDEX:
        return true;

      case KEY_INDEX:
      case VALUE_INDEX:
        return false;

      default:
        return false;
    }
  }

  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    final Object o;
    switch (columnIndex) {
      case SEL_INDEX:
        o = this.mySel[rowIndex];
        break;

      case KEY_INDEX:
        o = this.keylistViewModel.getValueAt(rowIndex, this.keyIndex);
        break;

      case VALUE_INDEX:
        o = this.keylistViewModel.getValueAt(rowIndex, this.valueIndex);
        break;

      default:
        o = null;
        break;
    }
    return o;
  }

  @Override
  public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
    if (columnIndex == SEL_INDEX) {
      this.mySel[rowIndex] = value;
    }
  }

  @Override
  public int getValueIndex(final int rowIndex) {
    // Rows beyond the selection array report -1 without consulting the base model.
    if (rowIndex >= this.mySel.length) {
      return -1;
    }
    return this.keylistViewModel.getValueIndex(rowIndex);
  }

  /**
   * Splits formula text into key strings, and null gives an empty list. Text starting with a quote
   * goes through the parser: each symbol of type 5 adds a key with its first and last character
   * cut off. A type 38 symbol right after a key ends the loop; any other symbol there is skipped
   * as a separator. Other text is split on whitespace, with tokens alternating between key and
   * separator, so "1 or 2 or 3" yields 1, 2, 3.
   */
  private static List<String> loadKeysFromValue(final String value) {
    final List<String> keys = new ArrayList<>();
    if (value == null) {
      return keys;
    }

    if (!value.isEmpty() && value.charAt(0) == '\'') {
      final Stream str = new Stream("");
      str.parse(value);
      Symbol sym = str.nextSymbol();
      while (sym.getType() == 5) {
        final String key = sym.getValue().substring(1, sym.getValue().length() - 1);
        keys.add(key);
        sym = str.nextSymbol();
        if (sym.getType() == 38) {
          continue;
        }
        // skip the separator between two keys
        sym = str.nextSymbol();
      }
    } else {
      final StringTokenizer tokenizer = new StringTokenizer(value);
      if (tokenizer.hasMoreTokens()) {
        keys.add(tokenizer.nextToken());
        while (tokenizer.hasMoreTokens()) {
          tokenizer.nextToken();               // OR
          keys.add(tokenizer.nextToken());
        }
      }
    }
    return keys;
  }

  /**
   * Lädt Daten aus der Formel.
   */
  final void loadFromString(final String value, final boolean distinct) {
    // Distinct mode clears all rows and then matches by symbol; the other mode sets every row to
    // TRUE or FALSE by matching key text.
    if (distinct) {
      loadFromStringDistinct(value);
      return;
    }
    final List<String> keys = loadKeysFromValue(value);

    // Double keys are compared as long values, so a key of 3.0 matches the text 3.
    final boolean isDoubleKey = (getColumnDesc(KEY_INDEX) instanceof ColumnDescDouble);
    int k;
    int size = keys.size();

    final int rows = getRowCount();
    for (int row = 0; row < rows; row++) {
      Object keylistValue = Objects.requireNonNull(getValueAt(row, KEY_INDEX), "keylist key value must not be null");
      if (isDoubleKey) {
        keylistValue = ((Number) keylistValue).longValue();
      }
      k = -1;
      for (int j = 0; j < size; j++) {
        final String nextValue = keys.get(j);
        if (nextValue.equals(Objects.toString(keylistValue))) {
          k = j;
          break;
        }
      }
      // A matched key is removed from the list, so each listed key selects at most one row. Two
      // rows with the same key text both get selected only if that text is listed twice.
      if (k != -1) {
        setValueAt(Boolean.TRUE, row, SEL_INDEX);
        keys.remove(k);
        size--;
      } else {
        setValueAt(Boolean.FALSE, row, SEL_INDEX);
      }
    }
  }

  /**
   * Tokens other than "or" are parsed as integers, so any other non-numeric token throws
   * NumberFormatException. For each token, the key's symbol is looked up and the first row whose
   * key has an equal symbol is selected. A missing symbol counts as the empty string, so it
   * matches the first row whose symbol is also missing.
   */
  private void loadFromStringDistinct(String value) {
    resetAll();

    if (value == null) {
      return;
    }

    final Iterable<String> tokens = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(value);

    for (final String token : tokens) {
      if ("or".equals(token)) {
        continue;
      }

      final Integer key = Integer.valueOf(token);
      Object symbol = this.keylist.getValue(key);
      if (symbol == null) {
        symbol = "";
      }
      final int rows = getRowCount();
      for (int i = 0; i < rows; i++) {
        final Object keyValue = getValueAt(i, KEY_INDEX);
        final Object symValue = Objects.requireNonNullElse(this.keylist.getValue(keyValue), "");
        if (symbol.equals(symValue)) {
          setValueAt(Boolean.TRUE, i, SEL_INDEX);
          break;
        }
      }
    }
  }

  private void resetAll() {
    final int rows = getRowCount();
    for (int i = 0; i < rows; i++) {
      setValueAt(Boolean.FALSE, i, SEL_INDEX);
    }
  }

  /**
   * Joins the keys of selected rows with " or ", and null selections count as unselected. Double
   * keys are cut to int and strings are wrapped in single quotes, so selected keys 2.0 and x give
   * 2 or 'x'. Nothing selected gives the empty string.
   */
  final String storeToString() {
    final StringBuilder buf = new StringBuilder();
    boolean first = true;
    final int rows = getRowCount();
    for (int i = 0; i < rows; i++) {
      final Boolean sel = (Boolean) getValueAt(i, SEL_INDEX);
      if ((sel == null) || !sel) {
        continue;
      }
      if (first) {
        first = false;
      } else {
        buf.append(" or ");
      }
      Object key = getValueAt(i, KEY_INDEX);
      if (key instanceof Double) {
        key = ((Number) key).intValue();
      } else if (key instanceof String) {
        key = "'" + key + "'";
      }
      buf.append(key);
    }
    return buf.toString();
  }

  @Override
  public ViewDesc getViewDesc() {
    // Built once on first call and cached as an editable, non-tabbed descriptor carrying this
    // model's column descriptors.
    if (this.myViewDesc == null) {
      this.myViewDesc = ViewDesc.builder().tabbedPane(false).detailType(1).build();
      this.myViewDesc.setEditable(true);
      this.myViewDesc.setColumnDescs(this.myColumnDescs);
    }
    return this.myViewDesc;
  }

}
