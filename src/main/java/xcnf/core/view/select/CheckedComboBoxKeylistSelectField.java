package xcnf.core.view.select;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.form.pane.MaskField;

/**
 * Select field for a list of ids chosen in a checked combo box.
 */
public final class CheckedComboBoxKeylistSelectField extends AbstractKeylistSelectField {

    public CheckedComboBoxKeylistSelectField(ViewContext viewContext, MaskField keylistField) {
        super(viewContext, keylistField, false);
    }

    /** The list is searched for any (OR), all (AND) or exactly (EQUALS) the chosen ids. */
    @Override
    public Modifier[] getSelectModifiers() {
        return MultipleChoiceSelectField.getMultipleChoiceModifiers();
    }

    @Override
    public void setModifier(Modifier modifier) {
        // row 3 of the data model holds the select modifier
        getDataModel().setValueAt(modifier, 3, getColumn());
    }
}
