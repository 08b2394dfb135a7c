/*
 * Builds and caches the models and Swing view panels of a mask-layout editor over one source model
 * and one column model. A tab model lists the mask panes, and for each of its rows a filtered mask
 * model over the column model and a panel for it are made on first request. These are stored back
 * into that row's MASK_MODEL and MASK_VIEWPANEL cells. The tab, available-columns and grid models
 * and panels are each built once through memoizing suppliers, so later calls return the same
 * instances. The tab model must exist, through setTabModel or getTabModel, before any per-row mask
 * call, because those calls read and write it directly.
 */
package xcnf.core.view.panel;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.generator.TabModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.ExtendedFilterModel;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.SimpleFilterModel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

public class CnfView
{
    /**
     * Kind of tab list requested; SELECT_MASK also forces select mode in the constructor, and each
     * constant carries an int code read through getFilterValue.
     */
    public enum TabFilter
    {

        TAB_MASK(1), SELECT_MASK(2);

        private final int filterValue;

        private TabFilter(final int filterValue)
        {
            this.filterValue = filterValue;
        }

        /**
         * @return the filterValue
         */
        public final int getFilterValue()
        {
            return this.filterValue;
        }

    }

    /**
     * Compile-time string constants, so they already hold their values when the static ViewDesc
     * fields below call their builders during class initialization.
     */
    private static final String XTAB_VIEW_NAME = "XTab";
    private static final String XTAB_VIEW_TITLE = "Mask panes";
    /**
     * Each descriptor is built once per class and shared by every instance; they differ in panel
     * type, selection panel and enabled actions.
     */
    private static final ViewDesc VIEW_DESC = makeViewDesc();
    private static final ViewDesc AVAILABLE_VIEW_DESC = makeAvailableViewDesc();
    private static final ViewDesc GRID_VIEW_DESC = makeGridViewDesc();

    /**
     * Shared empty array, so each generated panel gets no link descriptors.
     */
    private static final LinkDesc[] DUMMY_LINK_DESC =
        new LinkDesc[0];

    /**
     * Guava's memoize runs the factory on the first get and returns the cached result afterwards,
     * so each model and panel exists at most once per CnfView; a setTabModel call made after the
     * first getTabPanel no longer changes the tab panel.
     */
    private final Supplier<ViewModel> availableModelSupplier = Suppliers
        .memoize(this::makeAvailableModel);

    private final Supplier<FilterModel> gridModelSupplier = Suppliers
        .memoize(this::makeGridModel);

    private final Supplier<ViewPanel> tabPanelSupplier = Suppliers
        .memoize(this::makeTabPanel);

    private final Supplier<ViewPanel> availablePanelSupplier = Suppliers
        .memoize(this::makeAvailablePanel);

    private final Supplier<ViewPanel> gridPanelSupplier = Suppliers
        .memoize(this::makeGridPanel);

    private final String viewName;

    private final ViewModel srcModel;

    private final ViewModel columnModel;

    private final TabFilter tabFilter;

    private final boolean selectMode;

    /**
     * Created lazily by getTabModel or replaced by setTabModel; myTabViewDesc is kept in step with
     * it so makeTabPanel can pass both to the generator.
     */
    private ViewModel myTabModel;

    private ViewDesc myTabViewDesc;

    public CnfView(final String aViewName,
        final ViewModel srcModel, final ViewModel columnModel,
        final TabFilter tabFilter,
        final boolean selectMode)
    {
        super();
        this.viewName = aViewName;
        this.srcModel = srcModel;
        this.columnModel = columnModel;
        this.tabFilter = tabFilter;
        // SELECT_MASK implies select mode whatever flag was passed; with TAB_MASK the caller's
        // flag decides.
        this.selectMode = tabFilter == TabFilter.SELECT_MASK || selectMode;
    }

    final String getViewName()
    {

        return this.viewName;

    }

    final ViewContext getViewContext()
    {

        return this.srcModel
            .getViewContext();

    }

    public final ViewModel getColumnModel()
    {

        return this.columnModel;

    }

    final TabFilter getTabFilter()
    {

        return this.tabFilter;

    }

    /**
     * Replaces the tab model and takes its descriptor along, so aModel must not be null. It must
     * run before getTabPanel to affect the tab panel, since that panel is memoized.
     */
    public void setTabModel(final ViewModel aModel)
    {

        this.myTabModel = aModel;
        this.myTabViewDesc = aModel
            .getViewDesc();

    }

    public ViewModel getTabModel()
    {
        // Returns the cached or injected model; otherwise it asks the source model's descriptor
        // for its select and mask masks in the source context and has TabModelGenerators build the
        // tab model from them plus this view's name, filter and mode.
        if (this.myTabModel != null)
        {
            return this.myTabModel;
        }

        final int selectMask = this.srcModel
            .getViewDesc().getSelectMask(this.srcModel
                .getViewContext());
        final int maskMask = this.srcModel
            .getViewDesc().getMaskMask(this.srcModel
                .getViewContext());
        this.myTabModel = TabModelGenerators
            .createCnfTabModel(getViewContext(),
                this.viewName,
                this.tabFilter,
                this.selectMode,
                selectMask,
                maskMask);
        // Keeps the descriptor in step, so getTabViewDesc is non-null once a model exists.
        this.myTabViewDesc = this.myTabModel
            .getViewDesc();

        return this.myTabModel;

    }

    /**
     * Null until the tab model has been set or generated.
     */
    private ViewDesc getTabViewDesc()
    {

        return this.myTabViewDesc;

    }

    ViewPanel getTabPanel()
    {

        return this.tabPanelSupplier.get();

    }

    public FilterModel getGridModel()
    {

        return this.gridModelSupplier.get();

    }

    /**
     * Hook that subclasses can override to change how the grid wraps the column model; the grid
     * descriptor's selection parameters name the same P and Attribut columns used here.
     */
    protected ExtendedFilterModel wrapColumnModelForGridModel(
        final ViewModel modeltoWrap)
    {

        return new ExtendedFilterModel(
            modeltoWrap, "POS", "Attribut", "P");

    }

    public ViewPanel getGridPanel()
    {

        return this.gridPanelSupplier.get();

    }

    public ExtendedFilterModel getMaskModel(final int row)
    {

        // The mask model for a tab row is cached in that row's MASK_MODEL cell, so repeated calls
        // for one row return the same object; myTabModel is read directly and not created here.
        ExtendedFilterModel maskModel =
            ViewModels.getValueAt(this.myTabModel, row, "MASK_MODEL",
                ExtendedFilterModel.class);
        if (maskModel == null)
        {
            final String tabName =
                ViewModels.getValueAt(this.myTabModel, row,
                    "MASK_PANE", String.class);

            // New model built from the column model, the MASK_PANE column and this row's pane
            // name, plus the MASK_POSITION and Att column names.
            maskModel =
                new ExtendedFilterModel(this.columnModel, "MASK_PANE",
                    tabName,
                    "MASK_POSITION", "Att");

            ViewModels.setValueAt(this.myTabModel, maskModel,
                row, "MASK_MODEL");

        }

        return maskModel;

    }

    void updateMaskModel(final int row, final String maskPane)
    {

        // Creates the row's mask model if needed, changes its filter value to the given pane name
        // and only then calls mapToBase on it.
        final ExtendedFilterModel maskModel =
            getMaskModel(row);
        maskModel.setFilterValue(maskPane);
        maskModel.mapToBase();

    }

    ViewPanel getMaskPanel(final int row)
    {

        // Panels are cached per tab row in the MASK_VIEWPANEL cell, so each row's panel is
        // generated once.
        ViewPanel maskViewPanel =
            ViewModels.getValueAt(this.myTabModel, row,
                "MASK_VIEWPANEL", ViewPanel.class);

        if (maskViewPanel != null)
        {
            return maskViewPanel;
        }

        final ViewModel maskModel = getMaskModel(row);

        @SuppressWarnings("rawtypes")
        final
        ViewPanelGenerator<?> vpg =
            ViewPanelGenerator
                .generator(getViewContext());

        // Same generation sequence as the other panels: model and descriptor, zero flags,
        // generate, no links, then init; the panel is initialized before its last row is selected
        // and before it is cached.
        vpg.setViewModel(maskModel, VIEW_DESC);
        vpg.setFlags(0, 0);
        maskViewPanel = vpg.generateViewPanel();
        maskViewPanel.setLinkDescs(DUMMY_LINK_DESC);
        maskViewPanel.init();

        ViewPanels.selectLastRowOf(maskViewPanel);

        ViewModels.setValueAt(this.myTabModel, maskViewPanel,
            row, "MASK_VIEWPANEL");

        return maskViewPanel;

    }

    ViewModel getAvailableModel()
    {

        return this.availableModelSupplier.get();

    }

    ViewPanel getAvailablePanel()
    {

        return this.availablePanelSupplier.get();

    }

    /**
     * Uses the same wrapping as the mask models but with a null pane name, then places it inside a
     * collapsed SimpleFilterModel.
     */
    private ViewModel makeAvailableModel()
    {
        ViewModel wrappedColumnModel = getColumnModel();

        wrappedColumnModel =
            new ExtendedFilterModel(
                wrappedColumnModel, "MASK_PANE",
                null,
                "MASK_POSITION", "Att");

        final FilterModel availableModel =
            new SimpleFilterModel(
                wrappedColumnModel);
        availableModel.setExpanded(false);

        return availableModel;

    }

    /**
     * Public but normally reached through the memoized getGridModel; a direct call builds a fresh,
     * separate model each time.
     */
    public FilterModel makeGridModel()
    {
        ViewModel wrappedColumnModel = getColumnModel();

        wrappedColumnModel =
            wrapColumnModelForGridModel(wrappedColumnModel);

        final FilterModel filterModel =
            new SimpleFilterModel(
                wrappedColumnModel);
        filterModel.setExpanded(false);

        return filterModel;

    }

    private ViewPanel makeTabPanel()
    {

        @SuppressWarnings("rawtypes")
        final
        ViewPanelGenerator<?> vpg =
            ViewPanelGenerator.generator(
                getViewContext());
        // Java evaluates arguments left to right, so getTabModel runs first and sets myTabViewDesc
        // before getTabViewDesc reads it; swapped, a null descriptor would be passed when no tab
        // model existed yet.
        vpg.setViewModel(getTabModel(), getTabViewDesc());
        vpg.setFlags(0, 0);
        final ViewPanel tabPanel = vpg.generateViewPanel();
        tabPanel.setLinkDescs(DUMMY_LINK_DESC);
        tabPanel.init();

        return tabPanel;

    }

    private ViewPanel makeAvailablePanel()
    {

        @SuppressWarnings("rawtypes")
        final
        ViewPanelGenerator<?> vpg =
            ViewPanelGenerator.generator(
                getViewContext());
        vpg.setViewModel(getAvailableModel(),
            AVAILABLE_VIEW_DESC);
        vpg.setFlags(0, 0);
        final ViewPanel availablePanel = vpg.generateViewPanel();
        availablePanel.setLinkDescs(DUMMY_LINK_DESC);
        availablePanel.init();

        return availablePanel;

    }

    private ViewPanel makeGridPanel()
    {

        @SuppressWarnings("rawtypes")
        final
        ViewPanelGenerator<?> vpg =
            ViewPanelGenerator.generator(
                getViewContext());
        // This uses getGridModel, so the grid panel shows the same model instance that
        // getGridModel returns.
        vpg.setViewModel(getGridModel(),
            GRID_VIEW_DESC);
        vpg.setFlags(0, 0);
        final ViewPanel gridPanel = vpg.generateViewPanel();
        gridPanel.setLinkDescs(DUMMY_LINK_DESC);
        gridPanel.init();

        return gridPanel;

    }

    /**
     * Descriptor for the per-row mask panels: a viewable, editable table with standard buttons and
     * the UP and DOWN actions enabled.
     */
    private static ViewDesc makeViewDesc()
    {
        final ViewDesc viewDesc =
            ViewDesc
                .builder()
                .viewName(XTAB_VIEW_NAME)
                .viewTitle(XTAB_VIEW_TITLE)
                .viewTable()
                .build();
        ViewDescs
            .enableActionsForView(viewDesc,
                StdFunc.ActionType.UP,
                StdFunc.ActionType.DOWN);
        viewDesc.setViewable(true);
        viewDesc.setEditable(true);
        viewDesc.setUpdateRight(true);

        viewDesc.setStdButtons(true);

        viewDesc.setXWidth(150);
        viewDesc.setYTop(200);
        viewDesc.setYBottom(0);

        return viewDesc;

    }

    /**
     * Grid descriptor: a CnfTablePanel with a SimpleFilterPanel selection panel whose parameters
     * name the P and Attribut columns of the grid model; it adds EXPAND_REDUCE to UP and DOWN and
     * turns off multiple editing through a view property.
     */
    private static ViewDesc makeGridViewDesc()
    {
        final ViewDesc viewDesc =
            ViewDesc
                .builder()
                .viewName(XTAB_VIEW_NAME)
                .viewTitle(XTAB_VIEW_TITLE)
                .panelType(
                    CnfTablePanel.class
                        .getName())
                .selPanelType(
                    SimpleFilterPanel.class
                        .getName())
                .selPanelParams(
                    "P 2 Attribut 1")
                .viewTable()
                .build();
        ViewDescs
            .enableActionsForView(viewDesc,
                StdFunc.ActionType.UP,
                StdFunc.ActionType.DOWN,
                StdFunc.ActionType.EXPAND_REDUCE);
        viewDesc.setViewable(true);
        viewDesc.setEditable(true);
        viewDesc.setUpdateRight(true);

        viewDesc.setStdButtons(true);

        ViewProperties
            .addProperty(
                viewDesc,
                ViewProperties.ViewPropertyKey.DISABLE_MULTIPLE_EDIT);

        viewDesc.setXWidth(150);
        viewDesc.setYTop(200);
        viewDesc.setYBottom(0);

        return viewDesc;

    }

    /**
     * Available-columns descriptor: viewable but not set editable, with no actions enabled and a
     * selection panel on the Att column.
     */
    private static ViewDesc makeAvailableViewDesc()
    {
        final ViewDesc viewDesc =
            ViewDesc
                .builder()
                .viewName(XTAB_VIEW_NAME)
                .viewTitle(XTAB_VIEW_TITLE)
                .selPanelType(
                    SimpleFilterPanel.class
                        .getName())
                .selPanelParams(
                    "Att 1")
                .viewTable()
                .build();
        viewDesc.setStdButtons(true);
        viewDesc.setViewable(true);

        viewDesc.setXWidth(150);
        viewDesc.setYTop(200);
        viewDesc.setYBottom(0);

        return viewDesc;

    }

    /**
     * Lists only the name and the two constructor models; the tab state and cached panels are left
     * out.
     */
    @Override
    public String toString()
    {
        return MoreObjects
            .toStringHelper(this)
            .add("viewName", this.viewName)
            .add("srcModel", this.srcModel)
            .add("columnModel", this.columnModel)
            .toString();
    }

}
