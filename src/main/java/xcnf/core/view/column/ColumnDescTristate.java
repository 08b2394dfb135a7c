package xcnf.core.view.column;

/**
 * Tristate class (like ColumnDescBoolean but may be NULL)
 *
 */
public final class ColumnDescTristate extends ColumnDescBoolean {

  @Override
  public Object loadValue(Object value) {
    // Keeps null as a third state instead of handing it to the boolean conversion.
    if (value == null) {
      return null;
    }
    return super.loadValue(value);
  }

}
