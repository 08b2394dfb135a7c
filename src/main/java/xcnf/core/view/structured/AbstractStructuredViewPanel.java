/*
 * Runs one table over a structured view model whose rows carry a type code, and wires that model's
 * per-type views into the inherited single-view panel. structModel is assigned only in
 * makeColumnCnfView, so specialInit, makeCnfSelectCnf and initLinkDescs need that method to have
 * run first. The column and select configuration views merge the tab models of each type's view,
 * and the link descriptions of all types are merged by link name. When the selection changes, the
 * selected row's type code drives the action handler and the enabling of the copy and delete
 * actions.
 */
package xcnf.core.view.structured;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

import xcnf.core.Global;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.generator.TabModelGenerators;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.SimpleFilterModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.SequentialViewModelDetailAdapter;
import xcnf.core.view.panel.CnfView;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.filter.SimpleFilterPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.updater.Updater;

/**
 * Implements a combination of multiple ViewPanels.
 * <p>
 * Needs a StructuredViewModel in the ViewDesc.
 */

public abstract class AbstractStructuredViewPanel extends SimpleViewPanel {

    private static final long serialVersionUID = 1L;

    /**
     * local STructuredViewModel.
     */

    private AbstractStructuredViewModel structModel;

    /**
     * index of OBJECTTYPE column.
     */

    protected int typeIndex = -1;

    /**
     * Implements ViewPanel init.
     *
     * @exception IllegalArgumentException - if the type code of the base model is 0.
     */

    @Override
    public void init() {

        // The cast requires the base model to be an AbstractStructuredViewModel; any other model
        // fails here with a ClassCastException.
        AbstractStructuredViewModel structBaseModel
                = (AbstractStructuredViewModel) getViewModel().getBaseModel();

        // A base model with type code 0 is rejected, although showSelectDialog treats that same
        // code as a master table.
        if (structBaseModel.getTypeCode() == 0) {
            throw new IllegalArgumentException();
        }

        // Clearing the array defeats the build-once guard in initLinkDescs, so the link
        // descriptions are rebuilt on every init.
        linkDescs = null;

        super.init();

    }

    /**
     * Perform a commit action with an updater instance.
     *
     * @param additionalUpdater The Updaterinstance
     */

    public final void doCommitWithUpdater(Updater additionalUpdater) {
        // Exposes the inherited commit with an extra updater and is final, so subclasses cannot
        // alter this path.
        super.doCommit(additionalUpdater);
    }

    @Override
    public boolean showSelectDialog() {

        AbstractStructuredViewModel structBaseModel
                = (AbstractStructuredViewModel) getViewModel().getBaseModel();

        // Type code 0 skips the dialog and reports success.
        if (structBaseModel.getTypeCode() == 0) {

            // Master table

            return true;
        }

        // The inherited dialog is shown only when a SELECT menu button exists; otherwise the
        // method returns true without showing anything.
        if (menuButtons.containsKey(StdFunc.ActionType.SELECT)) {
            return super.showSelectDialog();
        }

        return true;
    }

    @Override
    protected CnfView getCnfViewSelect() {
        // Selection reuses the panel's own configuration view instead of building a separate one.
        return myCnfView;
    }

    @Override
    protected void specialInit() {

        //--- Filter panel and table view

        if (getViewModel() instanceof SequentialViewModelDetailAdapter) {

            // special init for relation panel

        } else if (getViewModel() instanceof FilterModel) {

            // already initialized

        } else {

            // not selected, but init SelectModel anyway

            ViewDesc viewDesc = getViewModel().getViewDesc();
            // The base model is wrapped in a new filter model. The view description is saved first
            // because the new model needs it after preInit.
            setViewModel(new SimpleFilterModel(getViewModel().getBaseModel()));
            getViewModel().preInit();
            getViewModel().setViewDesc(viewDesc);

            // Unless the view asks for a selection first, data is loaded at once. A failed refresh
            // is reported through Global.err and does not stop initialisation.
            if (!getViewDesc().isSelectFirst()) {

                try {
                    getViewModel().refresh();
                    rowCountLabel.setText(Integer.toString(getViewModel().getRowCount()));
                } catch (IOException exc) {
                    Global.err(getViewContext(),
                            "can't refresh data model", exc);
                }

            }

        }

        //--- typeIndex

        if (getViewDesc().isViewTable()) {

            // typeIndex stays -1 for non-table views, which makes enableButtons do nothing.
            TypeDesc[] typeDescs = structModel.getTypeDescs();
            typeIndex = structModel.getTypeIndex();

            // The non-null filter parameters of all types are joined with spaces, so "a", null and
            // "b" give "a b". When every value is null the empty string becomes null before it
            // reaches parseParams.
            String params = Stream.of(typeDescs)
                    .map(typeDesc -> typeDesc.viewDesc.getSelPanelParams())
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(" "));

            myFilterPanel = new SimpleFilterPanel(this);
            myFilterPanel.parseParams(Strings.emptyToNull(params));

            // initial sort

            initialSort();
        }

    }

    /**
     * Make CnfView for this struct view.
     *
     * @param tabFilter The bit mask for the wanted Tabs.
     * @param viewCreator The Function that creates the CnfView instance.
     * @return the CnfView
     */
    
    private CnfView makeCnfView(CnfView.TabFilter tabFilter, Function<CnfView.TabFilter,CnfView> viewCreator) {

        // The first type's view supplies the base tab model, and each later type with a view name
        // has its tabs copied into it.
        TypeDesc[] typeDescs = structModel.getTypeDescs();

        int selectMask = getViewDesc().getSelectMask(getViewContext());
        int maskMask = getViewDesc().getMaskMask(getViewContext());

        ViewModel tabModel = TabModelGenerators.createCnfTabModel(
            getViewContext(), typeDescs[0].viewName, tabFilter, false, 
            selectMask, maskMask
        );

        // The index starts at 1 because element 0 already supplied the base tab model.
        for (int i = 1; i < typeDescs.length; i++) {

            if (typeDescs[i].viewName!=null) {

                ViewModel tableModel = TabModelGenerators.createCnfTabModel(
                    getViewContext(), typeDescs[i].viewName, tabFilter, false, 
                    selectMask, maskMask
                );

                ViewModels.copy(tableModel, tabModel);
            }            
        }

        // The creator runs only after the merge, and its tab model is then replaced by the merged
        // one.
        CnfView view = viewCreator.apply(tabFilter);
        view.setTabModel(tabModel);

        return view;
        
    }

    @Override
    protected CnfView makeColumnCnfView() {

        // This is the only place structModel is set; the other configuration methods depend on it.
        structModel = (AbstractStructuredViewModel) getViewModel().getBaseModel();
        
        return makeCnfView(CnfView.TabFilter.TAB_MASK, 
            tabFilter-> new CnfView(getViewName(), getViewModel(), myColumnModel, tabFilter, false)
        );
    }

    @Override
    protected CnfView makeCnfSelectCnf() {

        // Same merge as for columns, but with the select tab mask, a fresh select model and the
        // flag set to true.
        return makeCnfView(CnfView.TabFilter.SELECT_MASK, 
            tabFilter-> new CnfView(getViewName(), getViewModel(), newSelectModel(), tabFilter, true)
        );
    }

    @Override
    protected void initLinkDescs() {

        // linkDescs is non-null only after a previous build; init resets it to force a rebuild.
        if (this.linkDescs != null) {
            return; // build only once
        }

        TypeDesc[] typeDescs = structModel.getTypeDescs();

        Map<String, LinkDesc> linkDescMap = new HashMap<>();
        LinkDesc[] linkDescs;

        // First pass: types without a model are skipped. Each link name is stored once, and every
        // type that has it ORs its type bits into the stored copy. For example, link X in types 1
        // and 4 ends with structuredType 5.
        for (TypeDesc typeDesc : typeDescs) {

            if (typeDesc.model != null) {
                ViewDesc viewDesc = typeDesc.model.getViewDesc();

                linkDescs = getViewContext()
                        .getInstance(ViewCache.class)
                        .makeLinkDescsClone(typeDesc.viewName,
                                viewDesc.getLinkMask(getViewContext()),
                                viewDesc.getLinkDescModifier());

                for (LinkDesc linkDesc : linkDescs) {
                    LinkDesc storedLink = linkDescMap.computeIfAbsent(linkDesc.linkName,
                            unused -> {
                                linkDesc.structuredType = typeDesc.type;
                                return linkDesc;
                            });
                    storedLink.structuredType |= typeDesc.type;
                }

                // The cloned array is kept in slot so the second pass can replay the per-type
                // order.
                typeDesc.slot = linkDescs;
            }

        }

        //--- build array with correct sort order

        this.linkDescs = new LinkDesc[linkDescMap.size()];
        LinkDesc[] slotLinkDescs;
        LinkDesc linkDesc;
        int count = 0;

        // Second pass: types are walked in the same order, so each name is emitted at its first
        // occurrence, which is the very object kept in the map. The array is sized from the map,
        // so every entry gets filled.
        for (TypeDesc typeDesc : typeDescs) {

            slotLinkDescs = (LinkDesc[]) typeDesc.slot;

            if (slotLinkDescs != null) {

                for (LinkDesc slotLinkDesc : slotLinkDescs) {
                    linkDesc = slotLinkDesc;

                    // Removing the name after emitting it makes later duplicates miss the lookup,
                    // so no link appears twice.
                    if (linkDescMap.get(linkDesc.linkName) != null) {

                        this.linkDescs[count++] = linkDesc;
                        linkDescMap.remove(linkDesc.linkName);
                    }

                }

            }
        }

    }

    //--- Sort

    private void initialSort() {

        // A sort grid over all columns is wrapped in a throwaway CnfView to obtain its grid model,
        // which then drives the persistent sort.
        AbstractColumnDesc[] columnDescs = getViewModel().getAllColumnDescs();

        GridColumnModel sortGridModel
                = new GridColumnModel(getViewContext(), columnDescs, GridColumnModel.Type.SORT);
        sortGridModel.init();
        CnfView view = new CnfView(null, getViewModel(), sortGridModel, CnfView.TabFilter.TAB_MASK, false);
        ViewModel sortModel = view.getGridModel();

        persistentSort(sortModel);
    }

    /**
     * Set Sortlayout
     *
     * @param sortModel the Model used for Sorting
     */

    @Override
    protected final void persistentSort(ViewModel sortModel) {
        super.persistentSort(sortModel);

        // After the inherited sort, the resulting sort layout is stored in the view description.
        getViewDesc().setSortLayout(ColumnDescs.getSortLayout(getViewModel().getAllColumnDescs()));
    }

    @Override
    protected final void doPersistentSortColumn(AbstractColumnDesc columnDesc) {
        // The column is found by name in the current view model, so the index matches that model's
        // column order.
        int columnIndex = getViewModel().findColumn(columnDesc.getColumnName());
        getViewModel().sort(columnIndex, true);
    }

    /**
     * User affects selection change.
     * <p>
     * Notifies all surrounded components with the actual selection
     *
     * @param selected a boolean
     */

    @Override
    protected void notifySetSelected(boolean selected) {

        // Until specialInit or init has given the panel a structured base model, selection events
        // are ignored.
        if (!(getViewModel().getBaseModel() instanceof AbstractStructuredViewModel)) {
            return; // dataModel is not yet initialized
        }

        AbstractStructuredViewModel structBaseModel
                = (AbstractStructuredViewModel) getViewModel().getBaseModel();

        int row;
        Integer tVal;
        int type = -1;

        if (selected) {

            row = ViewPanels.selectedModelRowOf(this);

            // With no usable row selected, the handler is left unchanged and no buttons are reset.
            if ((row == -1) || (row >= getViewModel().getRowCount())) {
                return;
            }

            // The view row is mapped to a base row because the type column is read from the base
            // model. An out-of-range base row behaves like a missing type and leaves type at -1.
            int baseRow = getViewModel().getBaseRow(row);

            if (baseRow < 0 || baseRow >= structBaseModel.getRowCount()) {
                tVal = null;
            } else {
                tVal = (Integer) structBaseModel.getValueAt(baseRow, structBaseModel.getTypeIndex());
            }

            if (tVal != null) {
                type = tVal;
                // The type tree's expand widens the raw code before the action handler sees it.
                type = structBaseModel.getTypeTree().expand(type);
            }

            actionHandler.setSelected(selected, type, getViewModel().isNew(row));

        } else {
            // On deselection the handler gets type -1 and a row that is not new.
            actionHandler.setSelected(selected, type, false);
        }

        if (getVerticalTabbedPane() != null) {
            getVerticalTabbedPane().setMasterSelected(selected);
        }

        enableButtons();
    }

    /**
     * Reset all buttons.
     *
     * @param event ListSelectionEvent
     */

    @Override
    public void valueChanged(ListSelectionEvent event) {
        super.valueChanged(event);

        // Intermediate events during a drag are skipped, so buttons are reset once per finished
        // change.
        if (event.getValueIsAdjusting()) {
            return;
        }

        enableButtons();
    }

    private void enableButtons() { // reset all buttons

        if (ViewPanels.isSelectionEmpty(this)
                || (typeIndex == -1)) {
            return;
        }

        int[] sel = ViewPanels.selectedModelRowsOf(this);

        // Only the first selected row's type is checked, and it is read through the view model at
        // typeIndex.
        Integer type = (Integer) getViewModel().getValueAt(sel[0], typeIndex);

        if (type == null) {
            return;
        }

        int mstType = type;

        AbstractStructuredViewModel structBaseModel
                = (AbstractStructuredViewModel) getViewModel().getBaseModel();
        int modelType = structBaseModel.getTypeCode();

        //--- copy

        Action action = getAction(StdFunc.ActionType.INSERT_COPY);

        if (action != null) {
            // Copy needs exactly one selected row, insert permission, and row type bits that all
            // lie inside the model's type code. With mstType 2 and modelType 6, 2&6 is 2, so copy
            // is enabled; with mstType 3, 3&6 is 2, not 3, so copy is disabled.
            boolean enabled = sel.length == 1
                    && getViewModel().canInsert(true)
                    && ((mstType & modelType) == mstType);
            action.setEnabled(enabled);
        }

        //--- delete

        action = getAction(StdFunc.ActionType.DELETE);

        // This only ever disables delete, and it stops at the first selected row that cannot be
        // deleted. Selected indices at or beyond the row count are ignored.
        if (action != null) {
            int rows = getViewModel().getRowCount();

            for (int element : sel) {

                if (element < rows && !getViewModel().canDelete(element)) {
                    action.setEnabled(false);
                    return;
                }

            }

        }

    }

    /**
     * Call checkButtons.
     *
     * @param event TableModelEvent
     */

    @Override
    public void tableChanged(TableModelEvent event) {
        super.tableChanged(event);

        // Any model change re-runs the selection notification, so the handler and buttons reflect
        // the new data.
        checkButtons();
    }

    /**
     * Enable all action buttons of the actual selected rows.
     */

    protected final void checkButtons() {
        int[] sel = ViewPanels.selectedModelRowsOf(this);

        if (sel.length > 0) {
            // notifySetSelected reads the first selected row itself, so only a non-empty selection
            // is needed here.
            notifySetSelected(true);    // select first selected row
        }

    }

    /**
     * Mark the Panel as modified.
     * <p>
     * Check buttons.
     *
     * @param modified a boolean
     */

    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);

        // Changing the modified state can change insert and delete permissions, so the buttons are
        // rechecked.
        checkButtons();
    }

    /**
     * Start copy and check buttons.
     *
     * @return the new row
     */

    @Override
    protected int doInsertCopy() {
        int row = super.doInsertCopy();

        // The new copied row can change the selection, so the buttons are checked again before its
        // index is returned.
        checkButtons();

        return row;
    }

    /**
     * Call the refresh functionality.
     * <p>
     * Check all action buttons
     *
     * @param configure a boolean
     * @param layout a boolean
     * @param whereTerm the term, which the SQL should have
     */

    @Override
    protected void refresh(boolean configure, boolean layout, Condition whereTerm) {
        super.refresh(configure, layout, whereTerm);

        // A refresh can replace rows and types under the current selection, so the buttons are
        // rechecked afterwards.
        checkButtons();
    }

}
