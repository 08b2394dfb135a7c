/*
 * String column whose params name a keylist. getRenderer builds an OrderedChoiceRenderer from that
 * keylist on first use and keeps it, and forms edit the value in a LovField. loadValue turns
 * numbers into decimal text, so values held by the column are strings.
 */
package xcnf.core.view.column;

import java.util.NoSuchElementException;
import java.util.Objects;

import xcnf.core.Global;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.OrderedChoiceRenderer;
import xcnf.core.view.form.pane.MaskField;

/**
 * String column whose values are chosen from a keylist and rendered in keylist order.
 *
 */
public class ColumnDescOrderedChoice extends ColumnDescString {

  private String keylistName;

  @Override
  public void parseParams() {
    // The whole text left by parseClasses is used as the keylist name; it stays null until this
    // runs.
    keylistName = parseClasses();
  }

  @Override
  public MaskField createDataField() {
    return new LovField();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public CellRenderer getRenderer() {
    var ret = getCellRenderer();
    // An existing renderer is reused, so the keylist is looked up only until one is built.
    if (ret != null) {
      return ret;
    }
    try {
      CellRenderer renderer = new OrderedChoiceRenderer();
      ((OrderedChoiceRenderer) renderer).init(ViewContexts.getKeylist(getViewContext(), keylistName));
      setCellRenderer(renderer);
    } catch (NoSuchElementException exc) {
      // The lookup error is reported and no renderer is set, so null is returned and the next call
      // tries the lookup again.
      Global.err(getViewContext(), "can't get keylist: " + keylistName, exc);
    }
    return getCellRenderer();
  }

  @Override
  public Object loadValue(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      // Numbers go through longValue, so fractions are cut off, e.g. 3.7 becomes "3".
      return Long.toString(((Number) value).longValue());
    }
    return value.toString();
  }

  @Override
  public boolean equals(Object object) {
    // Equal only when the superclass state and the keylist name both match.
    return object instanceof ColumnDescOrderedChoice
        && (super.equals(object)
        && Objects.equals(this.keylistName, ((ColumnDescOrderedChoice) object).keylistName));
  }

  @Override
  public int hashCode() {
    // Adds the keylist name hash to the superclass hash, matching the fields equals compares.
    return super.hashCode() + Objects.hashCode(keylistName);
  }

}
