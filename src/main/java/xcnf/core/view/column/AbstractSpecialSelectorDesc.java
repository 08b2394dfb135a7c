/*
 * Resolves item references to text values for special selectors. An item with a dot names another
 * selector description and a public field of its select value. A bare item starting with an
 * upper-case letter names a column description in the view model. Any other bare item names a
 * field of this selector's own select value. Fields are read by reflection and returned only when
 * the matching Boolean flag field is true, then turned into text by getValue.
 */
package xcnf.core.view.column;

import java.lang.reflect.Field;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.select.AbstractStructSelectorDesc;
import xcnf.core.view.select.Selector;

public abstract class AbstractSpecialSelectorDesc extends AbstractStructSelectorDesc implements SpecialSelectorDesc {

  private static final Logger logger = LoggerFactory.getLogger(AbstractSpecialSelectorDesc.class);

  /**
   * Shared column descriptions used only to format Date and Double values the way those columns
   * store them.
   */
  private static final AbstractColumnDesc DATE_CD   = new ColumnDescDate();
  private static final AbstractColumnDesc DOUBLE_CD = new ColumnDescDouble();

  @Override
  public String getSpecialValue(String item) {
    try {
      String sdName = null;
      String name = item;
      boolean isCd = false;
      // For "Sd.from" the selector named Sd and its field from are used; for "Amount" the column
      // Amount; for "from" this selector's own field.
      int pos = item.indexOf('.');
      if (pos != -1) {
        sdName = item.substring(0, pos);
        name = item.substring(pos + 1);
      } else {
        isCd = Character.isUpperCase(item.charAt(0));
      }
      if (isCd) {
        AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(getViewModel(), name);
        // A disabled column contributes null rather than its select value.
        return columnDesc.isEnabled() ? getValue(columnDesc.getSelectValue()) : null;
      }
      if (sdName == null) {
        Object ownSelectValue = getSelectValue();
        return ownSelectValue == null ? null : getValue(ownSelectValue, name);
      }
      SelectorDesc[] sds = getViewModel().getAllSelectorDescs();
      SelectorDesc selectorDesc = getByName(sds, sdName);
      Object selectorDescSelectValue = selectorDesc.getSelectValue();
      return selectorDescSelectValue == null ? null : getValue(selectorDescSelectValue, name);
    } catch (final IllegalArgumentException | IllegalAccessException ignored) {
      Loggers.logIgnoredThrowable(logger, ignored);
      return null;
    }
  }

  private String getValue(Object selectValue, String name) throws IllegalAccessException {
    var fields = selectValue.getClass().getFields();
    for (var field : fields) {
      // Only public fields are visible to getFields, and the first field with a matching name
      // wins; a name with no match yields null.
      if (field.getName().equals(name)) {
        Object value = field.get(selectValue);
        return isEnabled(fields, selectValue, name) ? getValue(value) : null;
      }
    }
    return null;
  }

  private static boolean isEnabled(Field fields[], Object selectValue, String item) throws IllegalAccessException {
    // For item "from" the flag field is "fromEnabled". A missing flag or a null flag counts as
    // disabled, so the value is suppressed.
    String itemName = item + "Enabled";
    for (var field : fields) {
      if (field.getName().equals(itemName)) {
        Boolean value = (Boolean) field.get(selectValue);
        return value != null && value;
      }
    }
    return false;
  }

  public String getValue(Object selectValue) {
    if (selectValue instanceof Integer || selectValue instanceof Long) {
      return selectValue.toString();
    }
    if (selectValue instanceof String) {
      return (String) selectValue;
    }
    if (selectValue instanceof Boolean) {
      // Booleans become "1" or "0"; types not listed here give null.
      return ((Boolean) selectValue).booleanValue() ? "1" : "0";
    }
    if (selectValue instanceof Date) {
      return DATE_CD.getStoreValueFor(selectValue);
    }
    if (selectValue instanceof Double) {
      return DOUBLE_CD.getStoreValueFor(selectValue);
    }
    return null;
  }

  @Override
  public Selector getSelector(String item) {
    // Uses the same item syntax as getSpecialValue but returns the selector itself: a named
    // selector description, a column description, or this one.
    String sdName = null;
    String name = item;
    boolean isCd = false;
    int pos = item.indexOf('.');
    if (pos != -1) {
      sdName = item.substring(0, pos);
    } else {
      isCd = Character.isUpperCase(item.charAt(0));
    }
    if (isCd) {
      return ViewModels.findColumnDesc(getViewModel(), name);
    }
    if (sdName != null) {
      return getByName(getViewModel().getAllSelectorDescs(), sdName);
    }
    return this;
  }
}
