package xcnf.core.view.column;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Objects;

import xcnf.core.app.XCNFSettings;
import xcnf.core.jdbc.JDBCTypes;
import xcnf.core.parser.DoubleTermParser;
import xcnf.core.parser.LexException;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.view.column.editor.DoubleEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.DoubleRenderer;
import xcnf.core.view.column.renderer.FormattingDoubleRenderer;
import xcnf.core.view.query.Condition;

/**
 * Allgemeiner Kommazahlen-Tabellenspaltendescriptor.
 */
public class ColumnDescDouble extends AbstractColumnDesc {

  private final DecimalFormat decimalFormat = XCNFSettings.getInstance().createDecimalFormat();
  private NumberFormat numberFormat;

  /**
   * Tabellenspaltendeskriptor.
   */
  public ColumnDescDouble() {
    this(null);
  }

  /**
   * Tabellenspaltendeskriptor.
   *
   * @param columnName Tabellespaltenname.
   */
  public ColumnDescDouble(final String columnName) {
    super(columnName);

    numberFormat = XCNFSettings.getInstance().createDoubleFormat();
  }

  /**
   * Provide the real class of an object as determined to generate this column.
   *
   * @return the column class
   */
  @Override
  public final Class<Double> getColumnClass() {
    return Double.class;
  }

  @Override
  public boolean check() {
    // The column is only valid for numeric SQL types.
    return JDBCTypes.isNumeric(sqlType);
  }

  /**
   * Parameter.
   */
  @Override
  public void parseParams() {
    final String params = parseClasses();
    // Explicit params win. Without them, a format from an existing formatting renderer is reused,
    // otherwise the default format applies, so formatValue always matches what the renderer shows.
    if (params != null) {
      final FormattingDoubleRenderer formattingDoubleRenderer = new FormattingDoubleRenderer(params.trim());

      setCellRenderer(formattingDoubleRenderer);
      numberFormat = formattingDoubleRenderer.getNumberFormat();
    } else if (getCellRenderer() instanceof FormattingDoubleRenderer formattingDoubleRenderer) {
      numberFormat = formattingDoubleRenderer.getNumberFormat();
    } else {
      numberFormat = XCNFSettings.getInstance().createDoubleFormat();
    }
  }

  /**
   * Spezifische Klasse speziell parsen.
   *
   * @param tag Kennzeichen des Renderers.
   * @param pattern Formatierungspattern.
   */
  @Override
  protected void parseSpecificClass(final char tag, final String pattern) {
    if (tag == 'f') {
      setCellRenderer(new FormattingDoubleRenderer(pattern));
    }
  }

  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new DoubleRenderer());
    }

    return getCellRenderer();
  }

  @Override
  public String xmlType() {
    // A missing precision is written as -1 and a missing scale as 0, e.g. "Double[-1,0]".
    return "Double[" + getDataPrecision().orElse(-1) + ',' + getDataScale().orElse(0) + ']';
  }

  /**
   * Liefert den für die Spalte gültigen Editor.
   *
   * @return Editor und Einstellungen.
   */
  @Override
  public Editor<?> newEditor() {
    return Editors.initalizeEditor(getViewContext(), new DoubleEditor(), null);
  }

  @Override
  public Editor<?> newSelectEditor() {
    return newEditor();
  }

  @Override
  public Object loadValue(final Object value) {
    if (value == null) {
      return null;
    }

    // Any Number is widened to double. Other values are parsed from their text, and a failure is
    // reported with the column name.
    if (value instanceof Double) {
      return value;
    }

    if (value instanceof Number numberValue) {
      return numberValue.doubleValue();
    }

    try {
      return Double.valueOf(value.toString());
    } catch (final NumberFormatException failure) {
      throw new IllegalArgumentException("can't load value " + value + " into column " + getColumnName(), failure);
    }
  }

  /**
   * Zur Speicherung in der XML-Datei.
   *
   * @param value Anzuzeigender Wert für die Zelle
   *
   * @return Xmlisierbarer Wert.
   */
  @Override
  public String getStoreValueFor(final Object value) {
    // Stored values use a US format, so files do not depend on the user's locale.
    return value == null ? null : XCNFSettings.getInstance().createUsDoubleFormat().format(value);
  }

  /**
   * Speziell konvertieren in einen anderen Typ möglich.
   *
   * @param value Einzugebender Wert.
   *
   * @return Wert des Eingabefeldes.
   */
  @Override
  public Object checkValue(final Object value) {
    // Only non-empty strings on columns with a known precision are checked. Everything else is
    // returned unchanged.
    if (value instanceof String stringValue && (!stringValue.isEmpty() && !getDataPrecision().isEmpty())) {
      try {
        final Stream stream = new Stream("");

        // The locale-formatted input is turned into a normalized number string and then tokenized,
        // so digit counts come from that string and not from the raw input.
        stream.parse(new BigDecimal(numberFormat.parse((String) value).toString()).stripTrailingZeros().toPlainString());

        Symbol sym = stream.nextSymbol();

        if (sym.getType() == 25) {
          sym = stream.nextSymbol();
        }

        int dataPrecision = getDataPrecision().get();
        final String errmsg = "Format entspricht nicht: NUMBER(" + dataPrecision + ',' + getDataScale().orElse(0) + ')';
        // The integer part may have at most precision minus scale digits. NUMBER(6,3) allows 3, so
        // 345.678 fits and 3456.7 fails.
        if (!"0".equals(sym.getValue()) && sym.getValue().length() > dataPrecision - getDataScale().orElse(0)) { // 345.678 -> 3 Ziffern
          throw new NumberFormatException(errmsg);
        }

        sym = stream.nextSymbol();

        // Nachkommastellen prüfen, sofern vorhanden
        if (sym.getType() != 38) {
          sym = stream.nextSymbol();

          // The fraction part may have at most scale digits.
          if ((sym.getType() != 38) && sym.getValue().length() > getDataScale().orElse(0)) {
            throw new NumberFormatException(errmsg);
          }
        }

        return value;
      } catch (final ParseException exc) {
        final NumberFormatException formatException = new NumberFormatException(exc.getMessage());

        formatException.initCause(exc);

        throw formatException;
      }
    } else {
      return value;
    }
  }

  /**
   * Speziell konvertieren in einen anderen Typ möglich.
   *
   * @param value Einzugebender Wert.
   *
   * @return Wert des Eingabefeldes.
   */
  @Override
  public Double parseValue(final Object value) throws ParseException {
    // Parsing uses the settings decimal format, not numberFormat. A non-String value fails the
    // cast.
    return decimalFormat.parse((String) value).doubleValue();
  }

  /**
   * Anzuzeigende Worte bestimmen. Überschreiben für JLabel oder ähnliches.
   *
   * @param value Anzuzeigender Wert für die Zelle
   *
   * @return String-Model representation of element.
   */
  @Override
  public String formatValue(final Object value) {
    return value == null ? null : numberFormat.format(value);
  }

  /**
   * Initialwert laden
   *
   * @param value Wert aus der Tabelle.
   *
   * @return Wert für den Editor.
   * @throws NumberFormatException Kann Wert nicht numerisch konvertiert werden.
   */
  @Override
  public Object loadInitialValue(final Object value) throws NumberFormatException {
    // A comma is swapped for a dot before Double.valueOf, so "1,5" loads as 1.5. Blank or
    // non-String values give null.
    return value instanceof String stringValue && !stringValue.isBlank() ? Double.valueOf(stringValue.replace(',', '.')) : null;
  }

  @Override
  protected Condition getSelectTerm() throws LexException {
    return DoubleTermParser.parseCondition(getColumnSQL(), getSelectValue().toString(), decimalSeparatorSupplier);
  }

  /**
   * Zahlenformat liefern.
   *
   * @return Zahlenformat.
   */
  public NumberFormat getNumberFormat() {
    return numberFormat;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;
    final ColumnDescDouble that = (ColumnDescDouble) object;
    // Two columns with different number formats are never equal.
    if (!Objects.equals(numberFormat, that.numberFormat)) return false;

    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hash(numberFormat);
  }
}
