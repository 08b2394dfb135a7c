package xcnf.core.view.select;

import javax.swing.JPanel;

import xcnf.core.view.form.pane.CnfMask;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.model.ViewModel;

/**
 * Select pane laid out by a CNF mask expression (the parameters of a CnfMaskPane).
 */
final class CnfSelectPane extends AbstractSelectPane {

    private static final long serialVersionUID = 1L;

    private final String maskName;

    private String params;

    CnfSelectPane(ViewModel viewModel, String maskName) {
        super(viewModel, 1);
        this.maskName = maskName;
    }

    @Override
    public void parseParams(String params) {
        this.params = params;
    }

    @Override
    protected void deferredBuild() {
        JPanel panel = new JPanel();
        CnfMask cnfMask = new CnfMask(getDialogPanel().getViewPanel(), panel, maskName);
        cnfMask.parseParams(params);
        maskItems = cnfMask.build(DataPanel.Mode.SELECT, getSelectModel(), getDialogPanel(), false, null);
        add(panel);
        toBeBuild = false;
    }
}
