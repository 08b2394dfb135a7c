package xcnf.core.view.select;

import javax.swing.JPanel;

import xcnf.core.view.form.pane.SelectPanel;

/**
 * Select pane without criteria, used where a pane type offers nothing to select.
 */
public class EmptySelectPane extends JPanel implements SelectPanel {

    private static final long serialVersionUID = 1L;

    private transient SelectDialogPanel dialogPanel;

    @Override
    public void setDialogPanel(SelectDialogPanel dialogPanel) {
        this.dialogPanel = dialogPanel;
    }

    @Override
    public SelectDialogPanel getDialogPanel() {
        return dialogPanel;
    }

    @Override
    public void setSelectModel(SelectModel selectModel) {
        // no criteria, no model
    }

    @Override
    public void parseParams(String params) {
        // no parameters
    }

    @Override
    public void setDisplayColumns(int displayColumns) {
        // nothing to lay out
    }

    @Override
    public void build() {
        // nothing to build
    }

    @Override
    public void reload() {
        // nothing to show
    }

    @Override
    public boolean load(CriteriaSaveModel csm) {
        return false;
    }

    @Override
    public void save(CriteriaSaveModel csm, String viewName, long context) {
        // nothing to store
    }

    @Override
    public void restore() {
        // nothing kept
    }

    @Override
    public void saveLastValues() {
        // nothing kept
    }

    @Override
    public void setEditable(boolean editable) {
        setEnabled(editable);
    }

    @Override
    public boolean isAnyOn() {
        return false;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void switchType() {
        // only link panes switch between including and excluding
    }

    @Override
    public JPanel getPanelComponent() {
        return this;
    }
}
