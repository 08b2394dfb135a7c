package xcnf.core.view.select;

import xcnf.core.view.column.Modifier;
import xcnf.core.view.model.ViewModel;

/**
 * View model over XCNF_SELECT_CRITERIA: the criteria of a named selection (context).
 */
public interface CriteriaSaveModel extends ViewModel {

    void insertRow(String viewName, String criteriaName, long contextNr, String value, boolean enabled,
            boolean negated, Modifier modifier);

    void updateRow(int row, String value, boolean enabled, boolean negated, Modifier modifier);
}
