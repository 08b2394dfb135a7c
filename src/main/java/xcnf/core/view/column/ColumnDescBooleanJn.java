/*
 * Describes a boolean column stored as the characters j and n. Loading treats exactly "j" as true.
 * Storing and the select condition write the quoted literals 'j' or 'n', and check accepts only
 * sqlType 1.
 */
package xcnf.core.view.column;

import xcnf.core.view.column.editor.BooleanEditor;
import xcnf.core.view.column.field.EditBox;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;

public final class ColumnDescBooleanJn extends AbstractColumnDesc {

  public ColumnDescBooleanJn() {
    setSelectValue(Boolean.FALSE);
  }

  /**
   * @see AbstractColumnDesc#getColumnClass()
   */
  @Override
  public final Class<Boolean> getColumnClass() {
    return Boolean.class;
  }

  /**
   * @see AbstractColumnDesc#check()
   */
  @Override
  public boolean check() {
    return sqlType == 1;
  }

  @Override
  public String xmlType() {
    return "BooleanJn";
  }

  /**
   * @see AbstractColumnDesc#newEditor()
   */
  @Override
  public BooleanEditor newEditor() {
    return new BooleanEditor().getEditor(getViewContext(), this);
  }

  /**
   * @see AbstractColumnDesc#newSelectEditor()
   */
  @Override
  public BooleanEditor newSelectEditor() {
    return newEditor();
  }

  @Override
  public Object loadValue(Object value) {
    // Case-sensitive: "J", null or any other value loads as false.
    return "j".equals(value);
  }

  @Override
  public String getStoreValueFor(Object value) {
    if (value == null) {
      return null;
    }
    boolean val = ((Boolean) value).booleanValue();
    // Any non-null value must be a Boolean; false is stored as 'n', not as null.
    return val ? "'j'" : "'n'";
  }

  /**
   * @see AbstractColumnDesc#loadInitialValue(java.lang.Object)
   */
  @Override
  public Object loadInitialValue(Object value) {
    // Only the exact String "true" gives true; "TRUE" and Boolean.TRUE give false.
    return "true".equals(value);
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
    // Select mode is not switched on for this select field, unlike in the plain Boolean column.
    return editBox;
  }

  @Override
  public Condition getCondition() {
    return getSelectTerm();
  }

  @Override
  public Condition getSelectTerm() {
    if (!isSelectEnabled()) {
      return Condition.of();
    }
    String sql = getColumnSQL();
    boolean val = getSelectValue() instanceof Boolean selectValue && selectValue.booleanValue();
    // selectNegated is not consulted, so an unchecked box selects the 'n' rows rather than all
    // rows.
    return Condition.of(sql + "=" + (val ? "'j'" : "'n'"));
  }
}
