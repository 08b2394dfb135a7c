/*
 * Describes a numeric column holding whole numbers. The editor gets the data precision when one is
 * present. check accepts only exact numeric SQL types. getRenderer lazily creates and caches a
 * renderer that prints numbers through intValue. loadValue converts stored values with the
 * inherited integer conversion, and equals requires the exact same class, so subclasses never
 * compare equal to a plain instance.
 */
package xcnf.core.view.column;

import java.util.Objects;

import javax.swing.JLabel;

import xcnf.core.jdbc.JDBCTypes;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.IntegerEditor;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XcnfDefaultRenderer;
import xcnf.core.view.table.DataModel;

/**
 * Numerische Spalte für ganze Zahlen ohne Nachkommastellen.
 */
public class ColumnDescInteger
    extends AbstractColumnDescDecimal {

  public ColumnDescInteger() {
    this(null);
  }

  public ColumnDescInteger(String columnName) {
    super(columnName);
  }

  /** Liefert {@link Integer Integer.class} */
  @Override
  public final Class<Integer> getColumnClass() {
    return Integer.class;
  }

  @Override
  public Editor<?> newEditor() {
    // Passes the configured data precision to the IntegerEditor when one is set; otherwise it uses
    // the editor's no-argument form.
    return Editors.initalizeEditor(getViewContext(), getDataPrecision().isPresent()
        ? new IntegerEditor(getDataPrecision().get())
        : new IntegerEditor(), //
        null);
  }

  /**
   * Prüft, ob der SQL-Typ ein exakter numerischer Typ ist.
   */
  @Override
  public boolean check() {
    return JDBCTypes.isExactNumeric(sqlType);
  }

  /**
   * Liefert einen Renderer für ganze Zahlen.
   */
  @Override
  public CellRenderer getRenderer() {
    // Created on first request and cached in the column, so later calls return the same renderer
    // instance.
    if (getCellRenderer() == null) {
      setCellRenderer(new IntegerRenderer());
    }
    return getCellRenderer();
  }

  @Override
  public Object loadValue(Object value) {
    return value == null
        ? null
        : loadIntegerValueOf(value);
  }

  @Override
  public Integer parseValue(Object value) {
    // Expects a String; other types fail with ClassCastException, and non-numeric text fails with
    // NumberFormatException.
    return Integer.valueOf((String) value);
  }

  private static class IntegerRenderer extends XcnfDefaultRenderer {

    public IntegerRenderer() {
      super();
    }

    protected IntegerRenderer(IntegerRenderer original) {
      super(original);
    }

    @Override
    public CellRenderer makeClone() {
      // Copies through the protected constructor so that inherited renderer settings carry over to
      // the clone.
      return new IntegerRenderer(this);
    }

    @Override
    public JLabel getModelCellRendererComponent(
        final DataModel model,
        final Object value,
        final int row,
        final int column) {
      setText(renderValue(value));
      return getLabel();
    }

    private static String renderValue(Object value) {
      // Numbers are cut to int, so 3.9 prints "3"; null prints an empty string and any other
      // object prints its toString.
      return value instanceof Number numberValue
          ? Integer.toString(numberValue.intValue())
          : Objects.toString(value, "");
    }

    @Override
    public boolean isNumber() {
      return true;
    }
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Exact class comparison keeps a ColumnDescInteger from equaling an instance of a subclass
    // with the same inherited fields.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return 31 + super.hashCode();
  }
}
