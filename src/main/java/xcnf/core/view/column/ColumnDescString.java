/*
 * Base type for text columns. parseParams reads optional TextArea and RegExp settings, which later
 * decide the data field (EditArea) and the cell renderer (StringRenderer), while newEditor chooses
 * the editor by whether typeParams is set. Loaded values are shared through a bounded cache,
 * checkValue enforces the UTF-8 byte limit and not-null flags, getStoreValueFor quotes values for
 * SQL, and getSelectTerm turns search text into a Condition.
 */
package xcnf.core.view.column;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.jdbc.SqlTools;
import xcnf.core.parser.LexException;
import xcnf.core.parser.StringTermParser;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.OverlayableTextAreaEditor;
import xcnf.core.view.column.editor.OverlayableTextEditor;
import xcnf.core.view.column.editor.TextAreaEditor;
import xcnf.core.view.column.editor.TextEditor;
import xcnf.core.view.column.field.EditArea;
import xcnf.core.view.column.renderer.StringRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.Condition;

public class ColumnDescString extends AbstractColumnDesc {

  private static final Logger logger = LoggerFactory.getLogger(ColumnDescString.class);
  /**
   * Shared by all instances and capped at 1024 entries; equal loaded strings map to one stored
   * instance, which cuts duplicate copies.
   */
  private static final Cache<Object, Object> STRING_CACHE = CacheBuilder.newBuilder().maximumSize(1024).build();

  // TextArea parameters
  private boolean isTextArea;
  /**
   * Visible line count for the EditArea, set only by the TextArea parameter.
   */
  private int myLines;
  /**
   * Wrap flag for the EditArea; stays false unless wrap follows the line count.
   */
  private boolean myWrap;

  public ColumnDescString() {
    // Column name stays null with this constructor.
    this(null);
  }

  public ColumnDescString(String columnName) {
    super(columnName);
  }

  @Override
  public final Class<String> getColumnClass() {
    return String.class;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object loadValue(Object value) {
    if (value == null) {
      return null;
    }
    final var stringValue = value.toString();
    try {
      // Returns the first cached instance equal to the text, e.g. loading "abc" twice yields the
      // same object while it stays cached.
      return STRING_CACHE.get(stringValue, () -> stringValue);
    } catch (ExecutionException failure) {
      var msg = "This should not happen, since we don't explicitly throw an exception.";
      throw new IllegalStateException(msg, failure);
    }
  }

  @Override
  public boolean check() {
    return true;
  }

  @Override
  public void parseParams() {
    // handle the following params:
    // - simple:
    // String
    // - advanced:
    // (1) TextArea lines [wrap|nowrap]
    // (2) RegExp regularExpression
    var params = parseClasses();
    if (params == null) {
      // Without params the text-area and regexp defaults stay as they are.
      return;
    }
    var tok = new StringTokenizer(params);
    // any further token?
    while (tok.hasMoreTokens()) {
      // Each call consumes one keyword with its arguments; unknown words are skipped one at a
      // time.
      parseNextTokens(tok);
    }
  }

  private void parseNextTokens(StringTokenizer tok) {
    var token = tok.nextToken();
    // e.g. TextArea 5 wrap sets five lines with wrapping; a missing count throws
    // NoSuchElementException and a non-number throws NumberFormatException.
    if ("TextArea".equals(token)) {
      if (Strings.isNullOrEmpty(editorFactoryType)) {
        logger.warn("{}: Use of TextArea parameter without defining an editor type (EDITOR_TYPE) is deprecated, e.g. configure {}.", this, TextAreaEditor.class.getName());
      }
      isTextArea = true;
      token = tok.nextToken();
      myLines = Integer.parseInt(token);

      // Only wrap or nowrap change the flag; any other word here is consumed without effect and
      // not read as the next keyword.
      if (tok.hasMoreTokens()) {
        token = tok.nextToken();
        if ("wrap".equals(token)) {
          myWrap = true;
        } else if ("nowrap".equals(token)) {
          myWrap = false;
        }
      }
    } else if ("RegExp".equals(token)) {
      // The pattern is one whitespace-free token; a missing one throws NoSuchElementException.
      token = tok.nextToken(); // regular expression...
      setCellRenderer(new StringRenderer(token));
    }
  }

  @Override
  protected Editor<?> newEditor() {
    try {
      // Without typeParams a default OverlayableTextEditor is configured; otherwise a TextEditor
      // built from editorFactoryParams. Configuration failures become IllegalStateException.
      return this.typeParams == null
          ? Editors.initalizeDefaultConfigurable(getViewContext(), new OverlayableTextEditor()).getEditor(getViewContext(), this)
          : Editors.initalizeEditor(getViewContext(), new TextEditor<>(), editorFactoryParams);
    } catch (ConfigurationException exc) {
      throw new IllegalStateException(exc);
    }
  }

  @Override
  public String xmlType() {
    // e.g. a data size of 40 gives String[40], no size gives String[-1].
    return "String[" + getDataSize().orElse(-1) + "]";
  }

  @Override
  public String getStoreValueFor(Object value) {
    if (value == null) {
      return "null";
    }
    var valueString = value.toString();
    // Sized for the text alone; the builder grows when the quotes are added.
    var buf = new StringBuilder(valueString.length());
    return escapeValueToStore(buf, valueString).toString();
  }

  /**
   * Appends quotes to a string and escapes single quote characters (').
   *
   * @param buf the builder to be used for appending
   * @param valueToStore the string value to be quoted and escaped for later insertion into an SQL query.
   * @return the modified builder to facilitate chaining
   */
  protected StringBuilder escapeValueToStore(StringBuilder buf, String valueToStore) {
    // e.g. it's becomes 'it''s'.
    return buf.append('\'').append(valueToStore.replace("'", "''")).append('\'');
  }

  @Override
  public Object checkValue(Object value) {
    if (value == null) {
      return null;
    }
    var val = value.toString();
    // testing for max len
    if (isWriteable() && getDataSize().isPresent()
        && val.getBytes(StandardCharsets.UTF_8).length > getDataSize().get()) {
      throw new IllegalArgumentException("Maximale Länge von " + getDataSize().get() + " überschritten!");
    }
    // testing for !null constraints
    if (val.isEmpty() && (isNotNull() || isUsrNotNull())) {
      throw new IllegalArgumentException("Wert darf nicht leer sein!");
    }
    return value;
  }

  @Override
  public String formatValue(Object value) {
    // Null formats as an empty string.
    return Objects.toString(value, "");
  }

  @Override
  public String csvValue(Object value) {
    if (value instanceof String) {
      // Strings go through stringToCsv; anything else uses the inherited conversion.
      return Utilities.stringToCsv((String) value);
    }
    return super.csvValue(value);
  }

  @Override
  public MaskField createDataField() {
    if (isTextArea) {
      // Uses the line count and wrap flag from the TextArea parameter.
      return new EditArea(myLines, myWrap);
    }
    return super.createDataField();
  }

  @Override
  public Condition getSelectTerm() throws LexException {
    var selectValueAsString = getSelectValue().toString();
    if (xcnf.core.util.Strings.isWhitespaceOnly(selectValueAsString)) {
      // Whitespace-only search text becomes an exact equality on the SQL-quoted text instead of
      // going through the term parser.
      return Condition.of(
          SqlTools.appendEqualsCondition(new StringBuilder(), getColumnSQL(), SqlTools.toSQLString(selectValueAsString)).toString()
      );
    }
    // Case sensitivity is taken from the outermost view model, not this column's own model.
    var ignoreCase = !ViewModels.getOutermostViewModel(getViewModel()).isCaseSensitive();
    try {
      return StringTermParser.parseCondition(getColumnSQL(), selectValueAsString, ignoreCase);
    } catch (LexException masked) {
      // enclose in quotes, so "+" and other regex like modifiers can be used
      logger.debug("", masked);
      // A LexException from this quoted retry is thrown on to the caller.
      return StringTermParser.parseCondition(getColumnSQL(), "'" + selectValueAsString + "'", ignoreCase);
    }
  }

  @Override
  public MaskField createSelectField() {
    var selectEditor = getSelectEditor();
    // Only the overlayable text editors supply their own field, switched to multiple edit and
    // select mode; other editors use the inherited select field.
    if (selectEditor instanceof OverlayableTextEditor.Editor
        || selectEditor instanceof OverlayableTextAreaEditor.Editor) {
      var selectField = getSelectEditor().newDataField();
      selectField.setMultipleEdit(true);
      selectField.setSelectMode(true);
      return selectField;
    }
    return super.createSelectField();
  }

  protected final boolean isTextArea() {
    return isTextArea;
  }

  protected final int getLines() {
    return myLines;
  }

  protected final boolean isWrap() {
    return myWrap;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    var that = (ColumnDescString) object;
    // Text-area settings take part in equality; the RegExp renderer does not.
    return Objects.equals(this.isTextArea, that.isTextArea)
        && Objects.equals(this.myLines, that.myLines)
        && Objects.equals(this.myWrap, that.myWrap)
        && super.equals(object);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares.
    return 31 * super.hashCode() + Objects.hash(isTextArea, myLines, myWrap);
  }

}
