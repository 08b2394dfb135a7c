package xcnf.core.view.select;

import xcnf.core.view.panel.ViewPanel;

/**
 * View panel that shows a stored selection together with the view it selects from.
 */
public interface SelectViewPanel extends ViewPanel {

    /** Loads the selection stored under another context number. */
    void setNewContext(long newContextNr);

    void setColumns(String columns);

    void setEdt(boolean editable);

    ViewPanel getInner();

    SelectDialogPanel getInnerSelect();
}
