/*
 * Base panel that shows its view in a table with fixed column widths and an always-visible
 * horizontal scrollbar. It applies and stores the sort order as soon as it is initialized.
 * specialInit triggers initialSort, which builds a sort grid model over all column descriptors and
 * hands it to persistentSort. persistentSort runs the inherited sorting, then writes the resulting
 * sort layout into the view descriptor and saves it. Subclasses supply the column width, and the
 * source panel reference is only stored and returned.
 */
package xcnf.core.view.panel;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;

public abstract class AbstractExpandPanel extends SimpleViewPanel {

    private static final long serialVersionUID = 1L;

    private ViewPanel mySourcePanel;

    public AbstractExpandPanel() {
        super();
    }

    protected abstract int getColumnWidth();

    @Override // SimpleViewPanel
    protected final void makeScrollPane() {
        // A table must exist when the scroll pane is made; an empty optional throws
        // NoSuchElementException here.
        var table = getOptionalJTable().orElseThrow();

        scrollPane = new JScrollPane(table);
        // With auto-resize off, columns keep their widths instead of being squeezed into the
        // viewport, so the horizontal scrollbar is how columns past the right edge are reached.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * The scroll pane built once in makeScrollPane is kept as is, whatever scrollable flag is
     * passed.
     */
    @Override // SimpleViewPanel
    protected final void rebuildScrollPane(boolean scrollable) {
        // do nothing
    }

    @Override // SimpleViewPanel
    protected final boolean isScrollbarFlagVisible() {
        return false;
    }

    @Override // SimpleViewPanel
    protected boolean isMultipleEditSupported() {
        return false;
    }

    public final void setSourcePanel(ViewPanel source) {
        mySourcePanel = source;
    }

    public final ViewPanel getSourcePanel() {
        return mySourcePanel;
    }

    @Override // SimpleViewPanel
    protected final void specialInit() {
        initialSort();
    }

    /**
     * @return a control-panel with sort abilities (as no button is available)
     */
    @Override // SimpleViewPanel
    protected final CnfView makeConfViewSort(ViewModel model) {
        return new CnfViewSortCtrl(getViewModel(), model, CnfView.TabFilter.TAB_MASK, null);
    }

    private void initialSort() {
        var cds = getViewModel().getAllColumnDescs();
        // The sort grid covers every column descriptor and is initialized before the CnfView reads
        // it.
        var sortGridModel = new GridColumnModel(getViewContext(), cds, GridColumnModel.Type.SORT);
        sortGridModel.init();

        var cnfView = new CnfView(null, getViewModel(), sortGridModel, CnfView.TabFilter.TAB_MASK, false);
        ViewModel sortModel = cnfView.getGridModel();
        persistentSort(sortModel);
    }

    @ Override // ViewPanelAdapter
    protected final void persistentSort(ViewModel sortModel) {
        super.persistentSort(sortModel);
        // The sort layout is taken from the column descriptors only after the super call has
        // applied the sort. The view descriptor is then persisted with the current context.
        getViewDesc().setSortLayout(ColumnDescs.getSortLayout(getViewModel().getAllColumnDescs()));
        getViewDesc().save(getViewContext());
    }
}
