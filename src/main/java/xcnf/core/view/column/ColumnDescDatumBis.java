package xcnf.core.view.column;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.util.Messjahr;
import xcnf.core.view.table.DataModel;

/**
 * Tabellenspaltendescriptor "_BIS"-Datum.
 * <p>
 * Sonderregeln für Eingabewerte:
 * </p>
 * <p>
 * <ul>
 * <li>Ganzzahl: Jahreszahl, Datum wird auf das Ende des Jahres gesetzt</li>
 * <li>Messjahr: Datum wird auf das Ende des Messjahres gesetzt</li>
 * </ul>
 * </p>
 */
public final class ColumnDescDatumBis extends AbstractColumnDescDateBound {
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(ColumnDescDatumBis.class);

  /**
   * Spaltendeskriptor.
   */
  public ColumnDescDatumBis() {
    /* NOP */
  }

  @Override
  public Object checkValue(final Object value, final DataModel model, final int row, final int column) throws ParseException {
    // Text that parses as an integer is taken as a year and becomes the last moment of that year.
    // A non-String value fails this cast with a ClassCastException, which is not caught here.
    try {
      // Jahreszahl: Ende des Jahres
      final int year = Integer.parseInt((String) value);
      ignoreEnter = true;
      return endDateTimeOfYear(year);
    } catch (final NumberFormatException nfE) {
      Loggers.logIgnoredThrowable(logger, nfE);
      if (value instanceof String stringValue && isMessjahr(stringValue)) {
        // Messjahr: Ende des Messjahres setzen
        final int messjahr = Integer.parseInt(stringValue.substring(1));
        final Date[] messjahrDate = Messjahr.getDates(messjahr);
        ignoreEnter = true;
        // The end date of the Messjahr is exclusive, so one second is taken off to land on the
        // last second of the day before.
        return formatValue(new Date(messjahrDate[1].getTime() - 1000L)); // -1s für vorherigen Tag
      } else {
        return super.checkValue(value, model, row, column);
      }
    }
  }
}
