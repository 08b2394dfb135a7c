/*
 * String column backed by a keylist whose name is the whole parsed class parameter. Data and
 * select fields are KeylistTextFields, the select one in multiple-edit and select mode, and both
 * editors come from a KeylistTextEditor for the keylist's name, so parseParams must run before
 * either editor is created.
 */
package xcnf.core.view.column;

import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.AbstractKeylistEditor;
import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistTextEditor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.field.KeylistTextField;
import xcnf.core.view.form.pane.MaskField;

/**
 * Models a column with a integer column type with a value Keylist or a String Keylist.
 */
public class ColumnDescKeylistText extends ColumnDescString {
  /**
   * Null until parseParams runs; subclasses read it directly to map between keys and values.
   */
  protected Keylist<String, Object> keylist;

  public final Keylist<String, Object> getKeylist() {
    return keylist;
  }

  @Override
  public void parseParams() {
    keylist = ViewContexts.getKeylist(getViewContext(), parseClasses());
  }

  @Override
  public MaskField createDataField() {
    return new KeylistTextField();
  }

  @Override
  public MaskField createSelectField() {
    KeylistTextField field = new KeylistTextField();
    field.setMultipleEdit(true);
    field.setSelectMode(true);
    return field;
  }

  @Override
  protected AbstractKeylistEditor<KeylistField> newEditor() {
    return new KeylistTextEditor().getEditor(getViewContext(), keylist.getKeylistName());
  }

  @Override
  protected AbstractKeylistEditor<KeylistField> newSelectEditor() {
    return new KeylistTextEditor().getSelectEditor(getViewContext(), keylist.getKeylistName());
  }
  
  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // Equal only for the exact same class plus the superclass check; the keylist is not compared.
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result;
    return result;
  }
}
