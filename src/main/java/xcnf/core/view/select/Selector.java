package xcnf.core.view.select;

import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;

/**
 * A select criterion: a value with enabled, negated and modifier state that gives a where
 * condition and is stored in a criteria model.
 */
public interface Selector {

    String getColumnLabel();

    String getMaskLabel();

    /** Sets the value from its stored text; true reports a value that could not be read. */
    boolean loadSelectValue(String value);

    /** Loads value and state stored for this criterion; true reports an error. */
    boolean loadSelectValue(CriteriaSaveModel csm);

    void storeSelectValue(CriteriaSaveModel csm, long context);

    Object getSelectValue();

    void setSelectValue(Object selectValue);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isNegated();

    void setNegated(boolean negated);

    Modifier getModifier();

    void setModifier(Modifier modifier);

    /** The where condition of this criterion. */
    Condition getCondition();

    /** True for criteria joined by OR instead of AND. */
    boolean isOr();

    /** The field in which the criterion is entered in a select mask. */
    MaskField createSelectField();

    CellRenderer getRenderer();
}
