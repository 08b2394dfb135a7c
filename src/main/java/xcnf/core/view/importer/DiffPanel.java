/*
 * Builds a vertical split view that compares a master table (top) with an import table of the same
 * view (bottom). The private build step rewrites the master's view description and appends two
 * boolean columns, $NO_MATCH and $EQUAL, to its model. It makes every master column read-only and
 * regenerates the master panel from that same model. It then generates an empty import panel that
 * copies the master's layout, gets the same two extra columns and is linked to the master. The
 * import panel's CmdPanelDiff holds both models, and compare, setInsertIndex and setMatchKey only
 * delegate to it.
 */
package xcnf.core.view.importer;

import java.awt.Component;
import java.util.stream.Stream;

import javax.swing.JSplitPane;

import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.renderer.DiffRenderer;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;

public final class DiffPanel {

    /**
     * Replaced during build by a regenerated panel over the same model, so getMaster returns that
     * new panel rather than the one passed to the factory.
     */
    private ViewPanel myMaster;
    private JSplitPane mySplitPane;
    private ViewPanel myImport;
    private CmdPanelDiff myCmdPanel;

    private DiffPanel(ViewPanel viewPanel) {
        super();
        myMaster = viewPanel;
    }

    /**
     * The constructor is private, so every instance comes from here with build already done, and
     * myCmdPanel is set before any delegating method runs.
     */
    public static DiffPanel newDiffPanel(ViewPanel viewPanel) {
        return new DiffPanel(viewPanel).build();
    }

    private DiffPanel build() {
        ViewDesc viewDesc = myMaster.getViewDesc();
        viewDesc.setTabbedPane(false);
        viewDesc.setStdButtons(false);
        // Integer division halves the top offset, for example 401 becomes 200; the import panel
        // copies this halved value further down.
        viewDesc.setYTop(viewDesc.getYTop() / 2);
        ViewDescs.enableActionsForView(viewDesc, StdFunc.ActionType.CONFIG_TABLE);
        // The extra columns are appended after the existing ones, so with 5 columns the layout
        // gains " $NO_MATCH 5 20 $EQUAL 6 20", matching the indexes given to createExtraColumns
        // below.
        int oldColumnCount = myMaster.getViewModel().getColumnCount();
        // With no existing layout the entry is written without a leading space.
        if (viewDesc.getColumnLayout() != null) {
            viewDesc.setColumnLayout(viewDesc.getColumnLayout() + " $NO_MATCH " + oldColumnCount
                + " 20");
        } else {
            viewDesc.setColumnLayout("$NO_MATCH " + oldColumnCount + " 20");
        }
        viewDesc.setColumnLayout(viewDesc.getColumnLayout() + " $EQUAL " + (oldColumnCount + 1) + " 20");
        myMaster.getViewModel().addColumns(createExtraColumns("-", oldColumnCount));
        if (viewDesc.getSelPanelParams() != null) {
            viewDesc.setSelPanelParams(viewDesc.getSelPanelParams() + " $NO_MATCH 2 $EQUAL 2");
        } else {
            viewDesc.setSelPanelParams("$NO_MATCH 2 $EQUAL 2");
        }
        // Runs after addColumns, so the two new diff columns are made non-editable along with the
        // original ones.
        Stream.of(myMaster.getViewModel().getAllColumnDescs()).forEach(cdesc -> cdesc.editable = 0);
        ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.REFRESH, StdFunc.ActionType.SELECT);
        viewDesc.setImportAction(null);
        viewDesc.setLayoutRight(false);
        viewDesc.setInsertRight(false);
        viewDesc.setDeleteRight(false);
        // Only FilterModel has selectors to clear; other model types are left as they are.
        if (myMaster.getViewModel() instanceof FilterModel) {
            ((FilterModel) myMaster.getViewModel()).clearSelectors();
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        ViewPanelGenerator<?> vpg = ViewPanelGenerator.generator(myMaster.getViewContext());
        // The panel is regenerated from the existing model together with the modified description,
        // so the new panel picks up all the changes made above while keeping the loaded data.
        vpg.setViewModel(myMaster.getViewModel(), viewDesc);
        myMaster = vpg.generateViewPanel();
        myMaster.init();
        myMaster.getCnfTable().setDefaultRenderer(new DiffRenderer());
        // The modifier copies yTop, column layout and selection parameters from the master's
        // already extended description, so both tables show the same extra columns in the same
        // places. Setting the panel types is what makes the DiffViewPanel and CmdPanelDiff casts
        // below succeed.
        myImport = ViewPanelGenerator.generator(myMaster.getViewContext()).viewName(viewDesc.getViewName()).noData()
            .viewModifier((ctx, vdesc) -> {
                vdesc.setCmdPanelType(CmdPanelDiff.class.getName());
                vdesc.setPanelType(DiffViewPanel.class.getName());
                vdesc.setTabbedPane(false);
                vdesc.setStdButtons(false);
                vdesc.setEditable(false);
                ViewDescs.disableActionsForView(vdesc, StdFunc.ActionType.CONFIG_TABLE,
                    StdFunc.ActionType.SAVE_LAYOUT, StdFunc.ActionType.SELECT, StdFunc.ActionType.REFRESH);
                vdesc.setYTop(viewDesc.getYTop());
                vdesc.setColumnLayout(viewDesc.getColumnLayout());
                vdesc.setSelPanelParams(viewDesc.getSelPanelParams());
            }).generateViewPanel();
        // Counted again on the import model, because its column count is the one that fixes where
        // its own extra columns go.
        oldColumnCount = myImport.getViewModel().getColumnCount();
        myImport.getViewModel().addColumns(createExtraColumns("+", oldColumnCount));
        ((DiffViewPanel) myImport).setMasterPanel(myMaster);
        // The master link is set before init.
        myImport.init();
        myImport.getCnfTable().setDefaultRenderer(new DiffRenderer());
        myCmdPanel = (CmdPanelDiff) myImport.getCmdPanel();
        myCmdPanel.setModels(myMaster.getViewModel(), myImport.getViewModel());
        // Master on top and import below, as returned by getComponent.
        mySplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        mySplitPane.setTopComponent(myMaster.getComponent());
        mySplitPane.setBottomComponent(myImport.getComponent());
        return this;
    }

    /**
     * @return Returns the rootComponent.
     */
    public final Component getComponent() {
        return mySplitPane;
    }

    /**
     * @return Returns the panel of the master table.
     */
    public final ViewPanel getMaster() {
        return myMaster;
    }

    /**
     * @return Returns the panel of the import table.
     */
    public final ViewPanel getImport() {
        return myImport;
    }

    /**
     * Returns the $NO_MATCH column at position and the $EQUAL column at position + 1, in the order
     * the layout string expects.
     */
    private AbstractColumnDesc[] createExtraColumns(String fill, int position) {
        AbstractColumnDesc[] extra = new AbstractColumnDesc[] {
                createMatchColumn(fill, position), createDiffColumn(position + 1) };
        return extra;
    }

    private AbstractColumnDesc createMatchColumn(String fill, int position) {
        // The fill text ("-" for the master, "+" for the import) is used as both the mask label
        // and the column label.
        AbstractColumnDesc ccol = new ColumnDescBoolean("$NO_MATCH");
        ccol.maskLabel = fill;
        ccol.columnLabel = fill;
        ccol.viewName = myMaster.getViewDesc().getViewName();
        ccol.columnIndex = position;
        return ccol;
    }

    private AbstractColumnDesc createDiffColumn(int position) {
        // Always labelled "=", on both the master and the import side.
        AbstractColumnDesc ccol = new ColumnDescBoolean("$EQUAL");
        ccol.viewName = myMaster.getViewDesc().getViewName();
        ccol.maskLabel = "=";
        ccol.columnLabel = "=";
        ccol.columnIndex = position;
        return ccol;
    }

    /**
     * Delegates the comparison of the two models passed to the command panel during build.
     */
    public void compare() {
        myCmdPanel.initialCompare();
    }

    public void setInsertIndex(int[] inserts) {
        myCmdPanel.setImportIndex(inserts);
    }

    public void setMatchKey(int[] matchkeys) {
        myCmdPanel.setMatchKey(matchkeys);
    }

} // DiffPanel
