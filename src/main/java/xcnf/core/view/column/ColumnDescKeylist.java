/*
 * Describes a column whose integer values are keys of a named keylist and are shown as the list's
 * labels. The keylist is reached through one memoized proxy that asks this column for its view
 * context and keylist name; setKeylistName clears the proxy's cached list, so the next access
 * loads the list under the new name. Incoming values and select text are turned into keys by label
 * lookup or number parsing. createSelectField decides distinct mode from a '*' in the editor
 * parameters, and getSelectTerm then builds either an IN condition over every key sharing the
 * selected labels or the usual term.
 */
package xcnf.core.view.column;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.keylist.AbstractKeylistProxy;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.LexException;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorFactory;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.KeylistRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectKlCombo;

public class ColumnDescKeylist<K, V>
    extends ColumnDescInteger {

  private static final Logger logger = LoggerFactory.getLogger(ColumnDescKeylist.class);

  /**
   * Set only by createSelectField, so distinct mode applies only after the select field has been
   * created.
   */
  private boolean isDistinct;

  /**
   * Memoized, so one proxy per column is built on first use and reused; it holds no name of its
   * own and reads the current keylist name from this column.
   */
  private final Supplier<AbstractKeylistProxy<K, V>> keylistProxySupplier = Suppliers.memoize(
      () -> new AbstractKeylistProxy<K, V>() {

        @Override
        public final ViewContext getViewContext() {
          return ColumnDescKeylist.this.getViewContext();
        }

        @Override
        public String getKeylistName() {
          return ColumnDescKeylist.this.getKeylistName().get();
        }

        @Override
        public Keylist<K, V> createProxiedKeylist() {
          return ViewContexts.getKeylist(getViewContext(), getKeylistName());
        }

      });

  public ColumnDescKeylist() {
    super();
  }

  public ColumnDescKeylist(String columnName) {
    super(columnName);
  }

  /** Liefert <b>true</b> */
  @Override
  public final boolean isEncoded() {
    return true;
  }

  /**
   * @return <ul>
   *         <li><b>true</b> if distinct selection is enabled,
   *         <li><b>false</b> otherwise
   *         </ul>
   */
  protected boolean isDistinctModus() {
    return isDistinct;
  }

  /**
   * <li>Dem Keylist-Feld wird der (zuerst angegebene) Name der Keyliste
   * zugeordnet.</li>
   */
  @Override
  public void parseParams() {
    // The keylist name ends at the first '{', or at the first ':' if there is no '{'. Examples:
    // "colors{x}" and "colors:abc" both give "colors", and "a:b{c}" gives "a:b".
    String params = Strings.nullToEmpty(parseClasses());
    String klName = params;
    int pos = klName.indexOf('{');
    if (pos == -1) {
      pos = klName.indexOf(':');
    }
    if (pos != -1) {
      klName = klName.substring(0, pos);
    }
    setKeylistName(klName.trim());
  }

  @Override
  public Object loadValue(Object value) {
    return loadInitialValue(value);
  }

  /**
   * Liefert den Schlüssel der Keyliste zum übergebenen Wert.
   */
  @Override
  public Object loadInitialValue(Object value) {
    if (value == null) {
      return null;
    }
    /*
     * Versuche, einen String in einen Key umzuwandeln.
     */
    if (value instanceof String stringValue) {
      // A string is first taken as a label and replaced by its key when the keylist knows it.
      Object key = getKeylist().getKey(stringValue);
      if (key != null) {
        return key;
      }
    }

    /*
     * Ansonsten Wert zurückliefern.
     */
    return mapValueToKey(value);
  }

  /**
   * Fallback conversion for values that are not known labels; subclasses can override it to
   * produce other key types.
   */
  protected Object mapValueToKey(Object value) {
    return loadIntegerValueOf(value);
  }

  @Override
  public Object getValueForSort(final int rowIndex, final Object value) {
    // Without a renderer the raw key sorts; with one, the renderer's sort text is used, so rows
    // order by label.
    if (getCellRenderer() == null) {
      return value;
    }
    return getCellRenderer().getSortText(getViewModel(), value, rowIndex, columnIndex);
  }

  /**
   * Wandelt die mit dem Schluessel der Liste codierten Werte um.
   */
  @Override
  public Object xmlObject(String value) {
    if (value == null || value.isEmpty()) {
      return null;
    }
    return Integer.valueOf(value);
  }

  @Override
  public boolean loadSelectValue(final String value) {
    // Select text is tried as an integer first, then as a label resolved to its key, and finally
    // kept as the raw string. This method always returns false.
    if (value != null) {
      try {
        setSelectValue(Integer.valueOf(value));
      } catch (final NumberFormatException exc) {
        logger.debug("", exc);
        setSelectValue(getKeylist().getKey(value));
        if (getSelectValue() == null) {
          setSelectValue(value);
        }
      }
    } else {
      setSelectValue(null);
    }
    return false;
  }

  @Override
  public MaskField createDataField() {
    return new KeylistField();
  }

  /**
   * <ul>
   * <li>Die Selektion in einem Keylisten-ComboFeld
   * <li>Bei einem Editier-Parameter <tt>*</tt> wird die Distinct-Selektion
   * aktiviert
   * </ul>
   */
  @Override
  public MaskField createSelectField() {
    // A '*' anywhere in the editor factory parameters switches on distinct mode, which is passed
    // to the combo box and later read by getSelectTerm.
    isDistinct = editorFactoryParams != null && editorFactoryParams.indexOf('*') != -1;
    SelectKlCombo skc = new SelectKlCombo(getViewContext(), isDistinct);
    skc.setMultipleEdit(true);
    return skc;
  }

  public final Keylist<K, V> getKeylist() {
    return keylistProxySupplier.get();
  }

  @Override
  public final void setKeylistName(final String keylistName) {
    // Drops the cached list before the name changes, so the proxy reloads under the new name.
    keylistProxySupplier.get().clearProxiedKeyList();
    super.setKeylistName(keylistName);
  }

  @Override
  public Object checkValue(Object value) {
    return value;
  }

  @Override
  public Object checkSelectValue(Object value) {
    return value;
  }

  /** Liefert einen <b>KeylistRenderer</b> */
  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      // Created on first request with the proxied keylist.
      setCellRenderer(new KeylistRenderer<>(getViewContext(), getKeylist()));
    }
    /*
     * Einen noch nicht initialisierten Keylisten-Renderer nachträglich
     * initialisieren.
     */
    if ((getCellRenderer() instanceof KeylistRenderer keylistRenderer) && !keylistRenderer.isInit()) {
      // A KeylistRenderer that was set but not yet initialized gets the keylist here, before it is
      // first used.
      keylistRenderer.init(getKeylist());
    }
    return getCellRenderer();
  }

  /**
   * Default is a {@link Editors#createTextEditor text editor}.
   */
  @Override
  public Editor<?> getSelectEditor() {
    // The factory class is instantiated by name; an EditorFactory receives the whole column, while
    // a plain LegacyEditorFactory receives only the parameter string.
    if (editorFactoryType != null) {
      try {
        LegacyEditorFactory<?, ?> editorFactory =
            ViewContexts.newInstanceOf(getViewContext(), editorFactoryType, LegacyEditorFactory.class);
        return (editorFactory instanceof EditorFactory editorFactory2
            ? editorFactory2.getSelectEditor(getViewContext(), this)
            : editorFactory.getSelectEditor(getViewContext(), editorFactoryParams));
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException failure) {
        logger.error("Can't create Editor: " + editorFactoryType, failure);
      }
    } else {
      logger.error("Editor type of column description {} must not be null.", this);
    }
    // Reached when the type is missing or instantiation fails; both cases are logged.
    return Editors.createTextEditor(getViewContext(), null);
  }

  @Override
  protected final Condition getSelectTerm() throws LexException {
    // Distinct mode takes precedence over every other kind of select text.
    if (isDistinctModus()) {
      return getDistinctModeSql();
    }
    /*
     * Mit Komma und Klammern = IN-Bedingung
     */
    if (getSelectValue() instanceof String stringValue) {
      String trimmedValue = stringValue.trim();
      // Text wrapped in parentheses becomes an IN condition over its comma-separated items, so
      // "(1,2,3)" passes the items 1, 2 and 3.
      if (trimmedValue.startsWith("(") && trimmedValue.endsWith(")")) {
        return Condition.of(SqlTools.toAppendableInCondition(
            getColumnSQL(),
            Splitter.on(',').split(trimmedValue.substring(1, trimmedValue.length() - 1)))
                .toString());
      }
    }
    return super.getSelectTerm();
  }

  private Condition getDistinctModeSql() {
    // Whitespace-only select text yields an empty condition.
    final String trimmedSelectValue = Strings.nullToEmpty(getSelectValue().toString()).trim();
    if (trimmedSelectValue.isEmpty()) {
      return Condition.of();
    }

    final List<Object> selectedKeys = new ArrayList<>();
    AbstractKeylistProxy<K, V> keylistProxy = keylistProxySupplier.get();
    final int valueIndex = keylistProxy.getValueIndex();
    final int keyIndex = keylistProxy.getKeyIndex();
    final ViewModel baseModel = keylistProxy.getBaseModel();

    for (final String token : Splitter//
        .on(CharMatcher.whitespace())
        .omitEmptyStrings()
        .split(trimmedSelectValue)) {
      // "or" tokens are only separators; every other token must parse as a number, otherwise
      // NumberFormatException propagates.
      if ("or".equals(token)) {
        continue;
      }
      Number key;
      // Long subclasses parse keys as Long and all others as Integer, to match the keylist's key
      // type.
      if (this instanceof ColumnDescKeylistLong) {
        key = Long.valueOf(token);
      } else {
        key = Integer.valueOf(token);
      }
      // Missing labels become "", so a key without a label matches the rows whose label is null.
      Object symbol = Objects.requireNonNullElse(keylistProxy.getValue(key), "");
      int rows = baseModel.getRowCount();
      // Gathers the key of every base-model row sharing the selected key's label. Example: "3 or
      // 5" where key 3 is labelled "Red" and row key 8 is also "Red" collects keys 3 and 8 plus
      // key 5's matches; the list can hold repeats.
      for (int i = 0; i < rows; i++) {
        Object sym = Objects.requireNonNullElse(baseModel.getValueAt(i, valueIndex), "");
        if (sym.equals(symbol)) {
          selectedKeys.add(baseModel.getValueAt(i, keyIndex));
        }
      }
    }
    return selectedKeys.isEmpty()
        ? Condition.of()
        : Condition.of(SqlTools.toAppendableInCondition(
            getColumnSQL(),
            selectedKeys).toString());
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode();
  }
}
