/*
 * Describes a Boolean column backed by a numeric, character or boolean SQL type, chosen by
 * sqlType. Loading maps null, "false", "0" and numeric zero to false and everything else to true.
 * Storing writes 1/0 for numeric columns, true/false for type codes 16 and -7, and '1' or null for
 * other character columns. The select condition uses the same encodings, and selectNegated inverts
 * the test.
 */
package xcnf.core.view.column;

import xcnf.core.jdbc.JDBCTypes;
import xcnf.core.view.column.editor.BooleanEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.field.EditBox;
import xcnf.core.view.column.renderer.BooleanRenderer;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;

public class ColumnDescBoolean extends AbstractColumnDesc {

  public ColumnDescBoolean() {
    this(null);
  }

  public ColumnDescBoolean(String columnName) {
    super(columnName);
    setSelectValue(Boolean.FALSE);
    // Assigned directly, so 0 stays even though setAlign would turn 0 into 1.
    alignment = 0;
  }

  @Override
  public final void setSelectValue(Object selectValue) {
    super.setSelectValue(selectValue);
  }

  @Override
  public final Class<Boolean> getColumnClass() {
    return Boolean.class;
  }

  @Override
  public Condition getCondition() {
    return getSelectTerm();
  }

  @Override
  protected final Condition getSelectTerm() throws UnsupportedOperationException {
    if (!isSelectEnabled()) {
      return Condition.of();
    }
    boolean val = getSelectValue() instanceof Boolean selectValue && selectValue.booleanValue();
    // xored is true when the checked state equals selectNegated. For example, value true with
    // selectNegated false gives xored false, so a numeric column gets nvl(col,0)!=0 and matches
    // true rows.
    boolean xored = val == selectNegated;
    return isNumeric() ? getNumericSelectTerm(xored) : getCharSelectTermin(xored);
  }

  private Condition getNumericSelectTerm(boolean xored) {
    // nvl maps null to 0, so null rows count as false.
    return Condition.of("nvl(%s,0)%s0".formatted(getColumnSQL(), xored ? "=" : "!="));
  }

  private Condition getCharSelectTermin(boolean xored) {
    // Type 16 columns store literal true/false, so the literal is compared and null counts as false.
    if (sqlType == 16) {
      String column = getColumnSQL();
      return Condition.of(xored ? "(%s IS NULL OR %s = false)".formatted(column, column) : "%s = true".formatted(column));
    }
    // Other character columns encode true as non-null, so false becomes IS NULL and true becomes
    // IS NOT NULL.
    return Condition.of("%s IS %sNULL".formatted(getColumnSQL(), xored ? "" : "NOT "));
  }

  /**
   * @see AbstractColumnDesc#check()
   */
  @Override
  public boolean check() {
    if (isNumeric()) {
      return true;
    }
    // Non-numeric columns are accepted only for type codes 1, 12 and 16.
    return switch (sqlType) {
      case 1, 12, 16 -> true;
      default -> false;
    };
  }

  @Override
  public String xmlType() {
    return "Boolean";
  }

  @Override
  public CellRenderer getRenderer() {
    CellRenderer renderer = getCellRenderer();
    return renderer != null ? renderer : new BooleanRenderer();
  }

  @Override
  public Editor<?> newEditor() {
    return new BooleanEditor().getEditor(getViewContext(), this);
  }

  /**
   * @see AbstractColumnDesc#newEditor()
   */
  @Override
  public Editor<?> newSelectEditor() {
    return newEditor();
  }

  @Override
  public Object loadValue(Object value) {
    // Checked before the Boolean test: "false" in any case and the String "0" give false, and null
    // gives false as well.
    if (value == null || "false".equalsIgnoreCase(value.toString()) || "0".equals(value)) {
      return Boolean.FALSE;
    }
    if (value instanceof Boolean) {
      return value;
    }
    // Numbers are narrowed before comparing, so a Double 0.5 loads as false.
    if (value instanceof Number num && num.intValue() == 0) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  @Override
  public String getStoreValueFor(Object value) {
    if (value == null) {
      return null;
    }

    // These two type codes take unquoted true/false literals.
    if (sqlType == 16 || sqlType == -7) {
      return ((Boolean) value).toString();
    }

    boolean val = ((Boolean) value).booleanValue();
    if (isNumeric()) {
      return val ? "1" : "0";
    }
    // Character columns store the quoted '1' for true and SQL null for false, matching the IS NULL
    // test in the select term.
    return val ? "'1'" : "null";
  }

  /**
   * @see AbstractColumnDesc#loadInitialValue(java.lang.Object)
   */
  @Override
  public Boolean loadInitialValue(Object value) {
    String stringValue = String.valueOf(value);
    // Only "true" in any case or the String "1" gives true. A null value becomes the text "null"
    // and so gives false.
    return "true".equalsIgnoreCase(stringValue) || "1".equals(value) ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * @see AbstractColumnDesc#loadSelectValue(java.lang.String)
   */
  @Override
  public boolean loadSelectValue(String value) {
    setSelectValue(loadInitialValue(value));
    return false;
  }

  /**
   * @see AbstractColumnDesc#createDataField()
   */
  @Override
  public MaskField createDataField() {
    return new EditBox();
  }

  /**
   * @see AbstractColumnDesc#createSelectField()
   */
  @Override
  public MaskField createSelectField() {
    EditBox editBox = new EditBox();
    editBox.setMultipleEdit(true);
    editBox.setSelectMode(true);
    return editBox;
  }

  private boolean isNumeric() {
    return JDBCTypes.isNumeric(sqlType);
  }

  @Override
  public void setAlign(int align) {
    // Zero is replaced by 1 whenever alignment goes through this setter.
    super.setAlign(align == 0 ? 1 : align);
  }
}
