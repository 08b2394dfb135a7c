/*
 * Edit field that offers only the OR, AND and EQUALS modifiers for selection and stores the chosen
 * modifier in its data model.
 */
package xcnf.core.view.select;

import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.field.EditField;

public final class MultipleChoiceSelectField extends EditField {
	
	private static final Modifier[] MODIFIERS = {Modifier.OR, Modifier.AND, Modifier.EQUALS};

	public static Modifier[] getMultipleChoiceModifiers() {
		// Returns a copy, so callers cannot alter the shared array.
		return MODIFIERS.clone();
	}

	@Override
	public Modifier[] getSelectModifiers() {
		return getMultipleChoiceModifiers();
	}

	@Override
	public void setModifier(Modifier modifier) {
	    // row 3 of the data model holds the select modifier
	    getDataModel().setValueAt(modifier, 3, getColumn());
	}
}
