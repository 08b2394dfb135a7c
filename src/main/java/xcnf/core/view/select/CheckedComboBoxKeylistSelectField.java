package xcnf.core.view.select;

import xcnf.core.context.ViewContext;
import xcnf.core.view.form.pane.MaskField;

/**
 * Select field for a list of ids chosen in a checked combo box.
 */
public final class CheckedComboBoxKeylistSelectField extends AbstractKeylistSelectField {

    public CheckedComboBoxKeylistSelectField(ViewContext viewContext, MaskField keylistField) {
        super(viewContext, keylistField, false);
    }
}
