/*
 * Select descriptor whose values are keys of a keylist named by its parameters; it renders values
 * through that keylist, offers a multi-edit keylist field, and equals another only when both have
 * the same keylist and equal base state.
 */
package xcnf.core.view.select;

import java.util.Objects;

import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.KeylistRenderer;
import xcnf.core.view.form.pane.MaskField;

public final class KeyListSelector extends SelectorDesc {
    private Keylist<?, ?> myKeyList;
    
	@Override
	public void parseParams(String params) {
		myKeyList = ViewContexts.getKeylist(getViewContext(), params);
	}

	@Override
	protected String getValueSQL() {
		Object selectValue = getSelectValue();
		// A null value yields " IS NULL", and any other value is appended after "=", so 7 gives
		// "=7".
		return selectValue == null ? " IS NULL": "=" + selectValue;
	}

	@Override
	public CellRenderer getRenderer() {
		if (getCellRenderer() == null) {
			// Created once with the keylist set at that moment, so parseParams must run before the
			// first call for its keylist to be used.
			setCellRenderer(new KeylistRenderer<>(getViewContext(), myKeyList));
		}
		return getCellRenderer();
	}
	
	@Override
	public MaskField createSelectField() {
		KeylistField keylistField = new KeylistField();
		keylistField.setMultipleEdit(true);
		return keylistField;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final KeyListSelector that = (KeyListSelector) o;
		if (!Objects.equals(myKeyList, that.myKeyList)) return false;
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(myKeyList);
	}
}
