package xcnf.core.view.form.pane;

import javax.swing.JPanel;

import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SelectModel;

/**
 * One pane (tab) of a select dialog; it shows criteria of the select model and loads and saves
 * them in a criteria model.
 */
public interface SelectPanel {

    void setDialogPanel(SelectDialogPanel dialogPanel);

    SelectDialogPanel getDialogPanel();

    void setSelectModel(SelectModel selectModel);

    void parseParams(String params);

    void setDisplayColumns(int displayColumns);

    /**
     * Builds the pane's components from what the setters and parseParams gave it.
     */
    void build();

    void reload();

    boolean load(CriteriaSaveModel csm);

    void save(CriteriaSaveModel csm, String viewName, long context);

    void restore();

    void saveLastValues();

    void setEditable(boolean editable);

    boolean isAnyOn();

    /** 0 for a plain pane, 1 for an including and 2 for an excluding link pane. */
    int getType();

    /**
     * Changes the value returned by getType. See getType for the values.
     */
    void switchType();

    JPanel getPanelComponent();
}
