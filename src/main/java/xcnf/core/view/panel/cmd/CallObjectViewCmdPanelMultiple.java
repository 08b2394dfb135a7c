/*
 * Opens the objects of the selected rows in their target views, where each row names its own
 * target view in a configured column. init looks up that column's index in the view model and
 * reports an error if it is absent; a missing column also keeps the command disabled. doOpenObject
 * groups the selected rows' object ids by target view name and opens one frame per distinct view,
 * passing it that view's ids.
 */
package xcnf.core.view.panel.cmd;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

public final class CallObjectViewCmdPanelMultiple extends CallObjectViewCmdPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CallObjectViewCmdPanelMultiple.class);

    /**
     * Stays -1 until init finds the column, and remains -1 if the lookup fails, which disables the
     * command.
     */
    private int xviewColumnIndex = -1;

    @ConfigurableConstructor
    public CallObjectViewCmdPanelMultiple(@ConfigurableParameter(type=ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel) {
        super(viewPanel);
    }

    @Override
    protected String configParamsInfo() {
        return "'{Spaltenname Ziel X-Views} {Spaltenname Objekt-Ids}'";
    }

    @Override
    public void init() {
        super.init();

        // Here the inherited targetViewName holds the name of the column that carries the target
        // view names, not a view name itself.
        String xviewColumnName = this.targetViewName;
        xviewColumnIndex = this.getViewPanel().getViewModel().findColumn(xviewColumnName);
        if (xviewColumnIndex == -1) {
            final String template = "Der XView Spaltenname '%s' konnte nicht gefunden werden!";
            Global.err(this.getViewContext(), String.format(template, xviewColumnName));
        }
    }

    @Override
    protected boolean shouldEnableCommand(final ViewModel viewModel, final int [] selected) {
        // Both conditions must hold, so without a resolved view-name column the command stays
        // disabled whatever is selected.
        return (xviewColumnIndex != -1) && super.shouldEnableCommand(viewModel, selected);
    }

    @Override
    protected void doOpenObject() {
        logger.debug("Do open object...");

        if (ViewPanels.isSelectionEmpty(this.getViewPanel())) {
            return;
        }

        ViewModel viewModel = this.getViewPanel().getViewModel();

        // Alle Ziel-Views einsammeln.
        LinkedHashMap<String,List<Object>> targetViewObjectIdsMap = new LinkedHashMap<>();
        // Example: rows with view names A, B, A and object ids 1, 2, 3 give A→[1, 3] and B→[2].
        // The LinkedHashMap then opens frames A and B in order of first appearance.
        int [] selected = ViewPanels.selectedModelRowsOf(this.getViewPanel());
        for (int element : selected) {
            String targetViewName = (String)viewModel.getValueAt(element, this.xviewColumnIndex);
            Object objectId = viewModel.getValueAt(element, this.objectIdColumnIndex);
            List<Object> targetObjectIds;
            if (targetViewObjectIdsMap.containsKey(targetViewName)) {
                targetObjectIds = targetViewObjectIdsMap.get(targetViewName);
            }
            else {
                targetObjectIds = new ArrayList<>();
                targetViewObjectIdsMap.put(targetViewName, targetObjectIds);
            }
            targetObjectIds.add(objectId);
        }

        // Ein Ziel-View-Frame je Ziel-Viewname öffnen und mit dessen ObjectIds füllen.
        for (Map.Entry<String, List<Object>> targetViewEntry : targetViewObjectIdsMap.entrySet()) {
            String targetViewName = targetViewEntry.getKey();
            Object [] objectIds = targetViewEntry.getValue().toArray();

            // Ziel-View initialisieren
            ViewFrame viewFrame = this.createTargetViewFor(targetViewName, objectIds);

            // Ziel-View anzeigen
            viewFrame.setVisible(true);
        }
    }

}
