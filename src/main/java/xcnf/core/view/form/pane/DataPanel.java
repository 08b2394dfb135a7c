package xcnf.core.view.form.pane;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * A part of a mask that builds its panel for editing, multiple editing or selecting.
 */
public interface DataPanel {

    /** What a data panel is built for. */
    enum Mode {
        /** edit the current row */
        NORMAL,
        /** enter select criteria */
        SELECT,
        /** edit several rows at once */
        MEDIT
    }

    void setContainer(JPanel panel);

    /**
     * There is one builder per Mode: edit for NORMAL, MEdit for MEDIT, select for SELECT.
     */
    JPanel getEditPanel(String params, DataModel model, List<MaskItem> maskItemList);

    JPanel getMEditPanel(String params, DataModel model, List<MaskItem> maskItemList, boolean allNew,
            boolean[] modified);

    /**
     * This overload builds a panel; the one with no arguments returns select panels.
     */
    JPanel getSelectPanel(String params, DataModel model, List<MaskItem> maskItemList,
            SelectDialogPanel dialogPanel);

    MaskItem[] getMaskItem();

    void checkSetTabColor();

    boolean isAnyOn();

    JComponent getComponent();

    AbstractCmdPanel getCmdPanel();

    void setModel(ViewModel model, int tabIndex);

    /**
     * The data panels held by this one.
     */
    List<DataPanel> getDataPanels();

    List<SelectPanel> getSelectPanel();
}
