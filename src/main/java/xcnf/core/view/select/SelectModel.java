package xcnf.core.view.select;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.DataModel;

/**
 * Data model of a select dialog: one column per column desc and selector desc of the view, row 0
 * the select value, row 1 enabled, row 2 negated and row 3 the modifier.
 */
public interface SelectModel extends DataModel {

    ViewModel getViewModel();

    void setModified(boolean modified);

    void setEditable(boolean editable);

    /** Switches the change events off and on again. */
    void enableEvents(boolean enabled);

    /** Takes the current criteria as unmodified. */
    void confirm();

    /** Puts back the criteria kept by saveLastValues. */
    void restore();

    void saveLastValues();
}
