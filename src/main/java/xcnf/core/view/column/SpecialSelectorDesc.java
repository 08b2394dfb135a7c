package xcnf.core.view.column;

import xcnf.core.view.select.Selector;

/**
 * Selector whose search is not a plain condition of its own: its items (fields of its value, columns or
 * other selectors of the view) are referenced by name, e.g. in select templates.
 */
public interface SpecialSelectorDesc {

	/**
	 * @param item name of the item ({@code selector.field}, a column name or a field of this selector's value)
	 * @return the value of the item as it is written into a search, or null
	 */
	String getSpecialValue(String item);

	/**
	 * @param item name of the item
	 * @return the selector holding the item
	 */
	Selector getSelector(String item);
}
