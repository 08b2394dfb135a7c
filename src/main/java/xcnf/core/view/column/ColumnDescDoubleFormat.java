package xcnf.core.view.column;

import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.SigroundDoubleRenderer;

/**
 * Fließkommatyp mit spezieller Anzahl Nachkommastellen zu einem Fließkommeobjekt formatiert.
 */
public final class ColumnDescDoubleFormat extends ColumnDescDouble {

  /**
   * Tabellenspaltendeskriptor.
   */
  public ColumnDescDoubleFormat() {
    /* NOP */
  }

  /**
   * Initialisierer mit Spaltennamen und Format für {@code typeParams}
   *
   * @param columnName Spaltenname.
   * @param params     Initialisierungsparameter für {@link SigroundDoubleRenderer}.
   */
  public ColumnDescDoubleFormat(final String columnName, final String params) {
    super(columnName);
    // typeParams set here becomes the fallback renderer pattern when parseParams found none.
    typeParams = params;
  }

  /**
   * Parameter.
   */
  @Override
  public void parseParams() {
    final String params = parseClasses();

    if (params != null) {
      setCellRenderer(new SigroundDoubleRenderer(params));
    }
  }

  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      setCellRenderer(new SigroundDoubleRenderer(typeParams));
    }

    return getCellRenderer();
  }

  @Override
  public String formatValue(final Object value) {
    // Text is taken from the renderer, so the formatted value always matches the cell display. The
    // null model and -1 row and column are passed because there is no real cell.
    return getRenderer().getText(null, value, -1, -1);
  }
}
