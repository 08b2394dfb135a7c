package xcnf.core.view.form;

import java.awt.Color;

import javax.swing.JComponent;

import xcnf.core.view.column.Modifier;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * One entry of a mask: a label and a field bound to a column of a data model.
 */
public interface MaskItem {

    MaskField getMaskField();

    void setSelectDialogPanel(SelectDialogPanel dialogPanel);

    void setEditColor(Color color);

    JComponent getLabel();

    /** The field component shown next to the label. */
    default JComponent getField() {
        // Override when the shown field is not the mask field's own component.
        return getMaskField().getComponent();
    }

    int getLines();

    void loadValue(int row);

    boolean isEmpty(int row);

    void clearValue();

    void clearItem();

    int getColumn();

    DataModel getDataModel();

    void loadCriteria(CriteriaSaveModel csm);

    void saveCriteria(CriteriaSaveModel csm, long context);

    void setFocus();

    /** Sets the select/multiple edit mode; items without a mode ignore it. */
    default void setMode(boolean enabled, boolean negated, Modifier modifier) {
    }

    /** Takes the mode again from the data model; items without a mode ignore it. */
    default void reloadMode() {
    }

    /** Takes the parameters given after the class name of a custom item; items without any ignore them. */
    default void setParams(String params) {
    }
}
