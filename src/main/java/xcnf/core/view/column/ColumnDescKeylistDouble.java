/*
 * Describes a double-valued column whose values may be keys of a keylist with string labels.
 * parseParams reads the keylist name and optional format parameters; with format parameters a
 * formatting renderer is installed, otherwise getRenderer lazily installs a renderer that prints
 * labels or formatted numbers. Entered text is resolved first as a label and then parsed as a
 * double. Select text starting with '-' goes to the integer term parser and all other text to the
 * double term parser.
 */
package xcnf.core.view.column;

import com.google.common.base.Strings;

import java.awt.Component;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.DoubleTermParser;
import xcnf.core.parser.IntegerTermParser;
import xcnf.core.parser.LexException;
import xcnf.core.view.column.field.KeylistDoubleField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.FormattingDoubleRenderer;
import xcnf.core.view.column.renderer.KeylistRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectKlDouble;
import xcnf.core.view.table.DataModel;

public class ColumnDescKeylistDouble
    extends ColumnDescDouble {

  /**
   * Fetched once by initFrom; it stays null until parseParams has run.
   */
  private Keylist<Double, String> keylist;

  public ColumnDescKeylistDouble() {
    super();
  }

  @Override
  public void parseParams() {
    String params = parseClasses();
    initFrom(params);
  }

  /**
   * Erster Parameter ist der Name der Keyliste, der optionale Rest sind
   * Format-Parameter.
   */
  private void initFrom(String params) {
    // The name ends at the first space and the rest is format text: "rates 0.00" gives keylist
    // "rates" and format "0.00", and "rates" alone gives no format.
    int pos = params.indexOf(' ');
    String keylistName;
    String formatParams;
    if (pos != -1) {
      keylistName = params.substring(0, pos);
      formatParams = Strings.nullToEmpty(params.substring(pos + 1).trim());
    } else {
      keylistName = params;
      formatParams = null;
    }
    keylist = ViewContexts.getKeylist(getViewContext(), keylistName);
    if (formatParams != null) {
      // Set here, before getRenderer runs, so the lazily created DoubleTextRenderer is not used
      // for this column.
      setCellRenderer(new FormattingDoubleRenderer(formatParams));
    }
  }

  @Override
  public MaskField createDataField() {
    return new KeylistDoubleField();
  }

  /**
   * <ul>
   * <li>Die Selektion in einem Keylisten-Double-Feld
   * </ul>
   */
  @Override
  public MaskField createSelectField() {
    MaskField selectField = new SelectKlDouble(this);
    selectField.setMultipleEdit(true);
    return selectField;
  }

  public final Keylist<Double, String> getKeylist() {
    return keylist;
  }

  /**
   * <ul>
   * <li>Ein String wird zuerst als Schluessel der Keyliste, sonst als Double
   * interpretiert
   * </ul>
   */
  @Override
  public Object checkValue(Object value) {
    if (value instanceof String stringValue) {
      /*
       * Zunaechst im Keylisten-Cache nachsehen.
       */
      Object result = keylist.getKey(stringValue);
      if (result != null) {
        return result;
      }
      /*
       * Dann nach Double parsen.
       */
      String res = (String) super.checkValue(stringValue);
      // Commas become dots before parsing, so "1,5" yields 1.5.
      res = res.replace(',', '.');
      return Double.valueOf(res);
    }
    return value;
  }

  /**
   * Liefert einen Keylisten-Renderer mit Text.
   */
  @Override
  public CellRenderer getRenderer() {
    // Created only when parseParams installed no formatting renderer.
    if (getCellRenderer() == null) {
      setCellRenderer(new DoubleTextRenderer(getViewContext(), keylist));
    }
    return getCellRenderer();
  }

  /**
   * Liefert den Wert unveraendert zurueck.
   */
  @Override
  public Object checkSelectValue(Object value) {
    return value;
  }

  @Override
  protected Condition getSelectTerm() throws LexException {
    // A leading '-' selects the integer term parser; any other text, including empty text, goes to
    // the double parser with the column's decimal separator.
    String selectValue = getSelectValue().toString();
    /*
     * Wenn der Select-Wert mit einem Minus-Vorzeichen beginnt, wird
     * versucht, diesen als Integer zu interpretieren.
     */
    if (!selectValue.isEmpty() && selectValue.charAt(0) == '-') {
      return IntegerTermParser.parseCondition(getColumnSQL(), selectValue);
    }
    /*
     * Ansonsten wird der Suchterm als Double-Ausdruck gebildet.
     */
    return DoubleTermParser.parseCondition(getColumnSQL(), selectValue, decimalSeparatorSupplier);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    ColumnDescKeylistDouble that = (ColumnDescKeylistDouble) object;
    // The keylist reference is part of equality, compared with its own equals.
    if (!Objects.equals(keylist, that.keylist)) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hash(keylist);
  }

  private static final class DoubleTextRenderer
      extends KeylistRenderer<Double, String> {

    private static final Logger logger = LoggerFactory.getLogger(DoubleTextRenderer.class);

    DoubleTextRenderer(ViewContext viewContext, Keylist<Double, String> keylist) {
      super(viewContext, keylist);
    }

    @Override
    public Component getModelCellRendererComponent(
        DataModel model,
        final Object value,
        int row,
        int column) {

      switch (value) {
        // A Double key shows its label, or the formatted number when the keylist has no label for
        // it.
        case Double key: {
          String text = getKeylist().getValue(key);
          setText(text != null
              ? text
              : XCNFSettings.getInstance().createDoubleFormat().format(value));
        }
          break;
        case String stringValue when !stringValue.isEmpty(): {
          // Non-empty text starting with '-' is rendered by the inherited keylist renderer; other
          // text is shown as a formatted double.
          if (stringValue.charAt(0) == '-') {
            return super.getModelCellRendererComponent(model, value, row, column);
          }
          setText(formatAsDouble(stringValue));
        }
          break;
        // Null and any other type, including an empty string, show their toString, with "" for
        // null.
        case null, default:
          setText(Objects.toString(value, ""));
      }
      return getLabel();
    }

    private static String formatAsDouble(String stringValue) {
      try {
        return XCNFSettings.getInstance().createDoubleFormat().format(Double.valueOf(stringValue));
      } catch (final NumberFormatException exc) {
        logger.debug("", exc);
        // Text that does not parse as a double is shown unchanged.
        return stringValue;
      }
    }

    @Override
    protected Double getKey(final String token) {
      // Tokens read by the inherited keylist renderer are parsed as Double keys.
      return Double.valueOf(token);
    }
  }
}
