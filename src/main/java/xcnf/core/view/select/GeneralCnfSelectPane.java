/*
 * Builds a selection pane lazily from a DataPanel and forwards the dialog's lifecycle calls to the
 * select panels it contains. parseParams stores the parameters, and deferredBuild later uses them
 * to create the panels, so parseParams has to run first. reload, restore and saveLastValues pass
 * each call to every SimpleSelectDialogPanel tab when the data panel shows a JTabbedPane, or to
 * every SelectPanel of a GeneralCnfMaskPane. Switching tabs turns a still unbuilt
 * TmpLinkSelectPane into a detail selection dialog and listens to that dialog's model so tab
 * colours follow its changes.
 */
package xcnf.core.view.select;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.awt.Cursors;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.GeneralCnfMaskPane;
import xcnf.core.view.form.pane.SelectPanel;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

public final class GeneralCnfSelectPane
        extends AbstractSelectPane
        implements ChangeListener, TableModelListener {

    private static final long serialVersionUID = 1L;

    private final SelectDialogPanel myParent;

    // Contains the actual SelectPanels
    private final DataPanel myDataPanel;

    private String myParams;

    /**
     * Create a new {@code GeneralCnfSelectPane} relative to a panel.
     * @param parent the parent select dialog pane
     * @param model the model of the view
     * @param dataPanel a panel containing the data
     */
    public GeneralCnfSelectPane(SelectDialogPanel parent, ViewModel model, DataPanel dataPanel) {
        super(model,1);
        myParent = parent;
        myDataPanel = dataPanel;
    }

    @Override
    public void parseParams(String params) {
        // The params are only stored here; deferredBuild reads them.
        myParams = params;
    }

    @Override
    protected void deferredBuild() {
        myDataPanel.setContainer(getPanelComponent());
        myDataPanel.getSelectPanel(myParams, getSelectModel(), new ArrayList<>(), getDialogPanel());
        maskItems = myDataPanel.getMaskItem();
        // The change listener is registered only for a tabbed layout, so the JTabbedPane cast in
        // stateChanged holds whenever this pane gets tab events.
        if (myDataPanel.getComponent() instanceof JTabbedPane tabbedPane) {
            tabbedPane.addChangeListener(this);
        }
        toBeBuild = false;
    }

    @Override
    public void reload() {
        super.reload();
        if (myDataPanel.getComponent() instanceof JTabbedPane tabbedPane) {
            handleSelectPaneInTabbedPane(tabbedPane, SimpleSelectDialogPanel::reload);
            // Tab colours are refreshed after the panels reload, so they reflect the reloaded
            // values.
            myDataPanel.checkSetTabColor();
        } else if (myDataPanel instanceof GeneralCnfMaskPane) {
            handleSelectPanes(myDataPanel, SelectPanel::reload);
        }
    }

    private static void handleSelectPanes(DataPanel maskPane, Consumer<? super SelectPanel> handler) {
        List<SelectPanel> selectPanes = maskPane.getSelectPanel();
        selectPanes.forEach(handler);
    }

    /**
     * Tabs holding any other kind of component are skipped.
     */
    private static void handleSelectPaneInTabbedPane(JTabbedPane tabbedPane, Consumer<SimpleSelectDialogPanel> handler) {
        int tabs = tabbedPane.getTabCount();
        for (int i = 0; i < tabs; i++) {
            if (tabbedPane.getComponent(i) instanceof SimpleSelectDialogPanel selectDialogPanel) {
                handler.accept(selectDialogPanel);
            }
        }
    }

    @Override
    public void restore() {
        if (myDataPanel.getComponent() instanceof JTabbedPane tabbedPane) {
            handleSelectPaneInTabbedPane(tabbedPane, SimpleSelectDialogPanel::restore);
        } else if (myDataPanel instanceof GeneralCnfMaskPane) {
            handleSelectPanes(myDataPanel, SelectPanel::restore);
        }
    }

    @Override
    public void saveLastValues() {
        if (myDataPanel.getComponent() instanceof JTabbedPane tabbedPane) {
            handleSelectPaneInTabbedPane(tabbedPane, SimpleSelectDialogPanel::saveLastValues);
        } else if (myDataPanel instanceof GeneralCnfMaskPane) {
            handleSelectPanes(myDataPanel, SelectPanel::saveLastValues);
        }
    }

    @Override
    public void tableChanged(final TableModelEvent event) {
        myDataPanel.checkSetTabColor();
    }

    @Override
    public void stateChanged(final ChangeEvent event) {
        try {
            // The finally block resets the cursor on every path, including the early return.
            Cursors.setCursor(3, getPanelComponent(), true);
            JTabbedPane tabbedPane = (JTabbedPane) myDataPanel.getComponent();
            int tabIndex = tabbedPane.getSelectedIndex();
            // With no tab selected, or when the open cell edit cannot be stopped, the tab is left
            // unresolved and not reloaded.
            if ((tabIndex == -1) || !EditorControl.stopEditing()) {
                return;
            }
            Component component = tabbedPane.getComponentAt(tabIndex);
            if (component instanceof TmpLinkSelectPane linkSelectPane && linkSelectPane.isUnbuild()) {
                // A placeholder with a negative column count is left unbuilt, so it is checked
                // again on the next tab change.
                if (linkSelectPane.getColumns() >= 0) {
                    tabbedPane.setComponentAt(tabIndex, (JPanel) resolveTmpPane(linkSelectPane, tabIndex));
                }
            } else if (component instanceof SelectPanel selectPanel) {
                selectPanel.reload();
            }
        } finally {
            Cursors.setCursor(0, getPanelComponent(), false);
        }
    }

    /**
     * Creates an empty detail view for the placeholder's link, builds its selection dialog under
     * the same parent and fills in the placeholder. It also registers a link selector on the
     * master model and swaps the detail model into the data panel at the same tab index.
     */
    private SelectDialogPanel resolveTmpPane(TmpLinkSelectPane tmp, int tabIndex) {
        ViewPanel parentViewPanel = getViewModel().getViewPanel();
        String linkName = tmp.getLinkName();
        LinkDesc linkDesc = LinkDescs.getLinkDesc(parentViewPanel, linkName);
        ViewPanel detailPanel = parentViewPanel.makeEmptyDetailPanel(linkDesc);
        SelectDialogPanel detailSelectDialog = detailPanel.getSelectDialogPanel(myParent, true, true);
        tmp.setPanel(detailSelectDialog);
        tmp.setLinkDesc(linkDesc);
        detailSelectDialog.update();
        // note:
        // im Selektions-Dialog sollen momentan Selektions-Ausdrücke für Detail-
        // Objekte nur in einer Richtung aufgebaut werden (master.name = 'xxx')
        // aber nicht (det.beschr= 'xxx') => typ-abhängig
        // => addLinkSelectorDesc
        ViewModel masterModel = parentViewPanel.getViewModel();
        SelectorDesc selectorDesc = new LinkSelectorDesc(masterModel, linkDesc, detailPanel.getViewModel());
        masterModel.addLinkSelectorDesc(selectorDesc);
        myDataPanel.setModel(detailPanel.getViewModel(), tabIndex);
        // Changes in the detail selection then reach tableChanged, which recolours the tabs.
        detailSelectDialog.getSelectModel().addTableModelListener(this);
        return detailSelectDialog;
    }

    @Override
    public boolean isAnyOn() {
        return myDataPanel.isAnyOn();
    }

    DataPanel getDataPanel() {
        return myDataPanel;
    }
}
