package xcnf.core.view.column;

import java.util.Objects;

import javax.swing.JLabel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XcnfDefaultRenderer;
import xcnf.core.view.table.DataModel;

/**
 * Fließkommatyp, dessen Nullwert als Leerstring angezeigt wird.
 */
public final class ColumnDescDoubleNull extends ColumnDescDouble {
  /**
   * Tabellenspaltendeskriptor.
   */
  public ColumnDescDoubleNull() {
    /* NOP */
  }

  /**
   * Parameter.
   */
  @Override
  public void parseParams() {
    final String params = parseClasses();

    if (params != null) {
      // The param is the number that is shown as empty. Text that is not a number fails in
      // Double.parseDouble.
      setCellRenderer(new DoubleNullRenderer(Double.parseDouble(params)));
    }
  }

  @Override
  public CellRenderer getRenderer() {
    if (getCellRenderer() == null) {
      // Without a parsed renderer, typeParams must hold a parsable number. If it is null,
      // Double.parseDouble throws.
      setCellRenderer(new DoubleNullRenderer(Double.parseDouble(typeParams)));
    }

    return getCellRenderer();
  }

  /**
   * Renderer, der den Nullwert leer anzeigt.
   */
  static final class DoubleNullRenderer extends XcnfDefaultRenderer {
    private final double myNullValue;

    /**
     * Anzuzeigende Worte bestimmen.
     *
     * @param nullValue Wert für Null bzw. leere Anzeige.
     */
    public DoubleNullRenderer(final double nullValue) {
      myNullValue = nullValue;
    }

    private DoubleNullRenderer(final DoubleNullRenderer original) {
      super(original);
      myNullValue = original.myNullValue;
    }

    /**
     * Erzeugt eine Kopie.
     *
     * @return Neuer Renderer mit gleichen Einstellungen und String.
     */
    @Override
    public CellRenderer makeClone() {
      return new DoubleNullRenderer(this);
    }

    /**
     * Returns the component used for drawing the cell. This method is used to configure the renderer appropriately
     * before drawing.
     *
     * @param model    The model that asked the renderer to represent these values.
     * @param value    The value to assign to the cell at {@code [row, column]}.
     * @param row      The row whose value is to be looked up.
     * @param col      The column whose value is to be looked up.
     * @return The component used for drawing the cell.
     */
    @Override
    public JLabel getModelCellRendererComponent(final DataModel model, final Object value, final int row, final int col) {
      if (value instanceof Double doubleValue) {
        // Equality goes through Utilities.isDoubleEquals instead of ==. Any other value is shown
        // with the default double format.
        setText(Utilities.isDoubleEquals(doubleValue.doubleValue(), myNullValue) ?
                "" :
                XCNFSettings.getInstance().createDoubleFormat().format(value));
      } else {
        // Values that are not Double are shown as plain text, and null is shown as empty.
        setText(Objects.toString(value, ""));
      }

      return getLabel();
    }
  }
}
