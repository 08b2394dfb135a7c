package xcnf.core.view.column;

import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.util.Messjahr;
import xcnf.core.util.Strings;
import xcnf.core.view.select.GeneralSelectModel;
import xcnf.core.view.table.DataModel;

/**
 * Tabellenspaltendescriptor "_VON"-Datum.
 * <p>
 * Sonderregeln für Eingabewerte:
 * </p>
 * <p>
 * <ul>
 * <li>Jahrszahl = 0-9999: Datum wird auf 01.01. gesetzt</li>
 * <li>Messjahr: Datum wird auf den Beginn des Messjahres gesetzt</li>
 * </ul>
 * </p>
 */
public final class ColumnDescDatumVon extends AbstractColumnDescDateBound {

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(ColumnDescDatumVon.class);

  /**
   * Suffix des "VON"-Datums für den Spaltenname.
   */
  private static final String COLUMN_SUFFIX = "_VON";

  private static final int COLUMN_SUFFIX_LENGTH = COLUMN_SUFFIX.length();

  /**
   * Suffix des "BIS"-Datums für den Spaltenname.
   */
  private static final String SIBLING_COLUMN_SUFFIX = "_BIS";

  /**
   * Tabellenspaltendeskriptor.
   */
  public ColumnDescDatumVon() {
    /* NOP */
  }

  @SuppressWarnings("ReuseOfLocalVariable")
  @Override
  public Object checkValue(final Object value, final DataModel model, final int row, final int column) throws ParseException {
      // For a name ending in _VON, the sibling is the same name with _BIS. For "GUELTIG_VON" that
      // gives "GUELTIG_BIS". Other names give "", which the model is expected not to find.
      final int columnNameLength = getColumnName().length();
      final String siblingColumnName = Strings.endsWithIgnoreCase(getColumnName(), COLUMN_SUFFIX) ?
          getColumnName().substring(0, columnNameLength - COLUMN_SUFFIX_LENGTH) + SIBLING_COLUMN_SUFFIX :
          "";

    try {
      // 4-stellige Jahreszahl: 01.01. des Erfassungsjahres
      final int year = Integer.parseInt((String) value);
      // Only years 0 to 9999 are taken as years. Other integers fall through to the Messjahr and
      // normal date parsing.
      if (year >= 0 && year <= 9999) {
        // letzte Sekunde für das Bis-Datum setzen
        final int bisIndex = model.findColumn(siblingColumnName);
        if (bisIndex != -1) {
          // Filling the _BIS cell in the same row makes one typed year select the whole year.
          model.setValueAt(loadInitialValue(endDateTimeOfYear(year)), row, bisIndex);
          handleGeneralSelectModel(model, bisIndex);
        }

        return beginDateTimeOfYear(year);
      }
    } catch (final NumberFormatException nfE) {
      Loggers.logIgnoredThrowable(logger, nfE);
    }

    if (value instanceof String stringValue && isMessjahr(stringValue)) {
        // Synthetisches Messjahr: Von-Wert holen und passend setzen
        final int messjahr = Integer.parseInt(stringValue.substring(1));
        final Date[] dates = Messjahr.getDates(messjahr);

        // letzte Sekunde für das Bis-Datum setzen
        final int bisIndex = model.findColumn(siblingColumnName);
        if (bisIndex != -1) {
          // Same one-second step back as in ColumnDescDatumBis, so _BIS ends on the last second
          // before the exclusive end.
          final Date dateToSet = new Date(dates[1].getTime() - 1000L);
          model.setValueAt(dateToSet, row, bisIndex);
          handleGeneralSelectModel(model, bisIndex);
        }

        return formatValue(dates[0]);
      }

    return super.checkValue(value, model, row, column);
  }

  private void handleGeneralSelectModel(final DataModel model, final int bisIndex) {
    if (model instanceof GeneralSelectModel){
      // In a select model, row 1 of the _BIS column is set to TRUE after the value is written.
      model.setValueAt(Boolean.TRUE, 1, bisIndex);
      ignoreEnter = true;
    }
  }
}
