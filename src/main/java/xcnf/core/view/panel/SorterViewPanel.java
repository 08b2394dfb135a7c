package xcnf.core.view.panel;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;

/**
 * A panel with sorting capability. The sort layout is stored in the view
 * description and saved when it changes.
 */
public class SorterViewPanel extends SimpleViewPanel {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	protected void revertSort() {
		super.revertSort();
		// After the sort is reverted, the layout is rebuilt from the column descriptions and
		// persisted again.
		sortOnLoad();
	}

	@Override
	public void sortOnLoad() {
		// generate model to edit view
		AbstractColumnDesc[] cds = getViewModel().getAllColumnDescs();

		GridColumnModel sortGridModel = new GridColumnModel(getViewContext(), cds, GridColumnModel.Type.SORT);
		sortGridModel.init();

		// The sort model is built through a configuration view with no parent, so the sort can be
		// applied without showing a dialog.
		CnfView cnfView = new CnfView(null, getViewModel(), sortGridModel, CnfView.TabFilter.TAB_MASK, false);

		ViewModel sortModel = cnfView.getGridModel();
		persistentSort(sortModel);

		if (getCnfTable() != null) {
			getCnfTable().resetHeader();
		}
	}

	/**
	 * Applies the sort and stores the resulting sort layout in the view
	 * description, saving it if it changed.
	 * 
	 * @param sortModel Sort model.
	 */
	@Override
	protected final void persistentSort(ViewModel sortModel) {
		super.persistentSort(sortModel);
		// The view description is saved only when its layout differs from the one last loaded or
		// saved, which avoids writing to storage on every sort; the sort dialog has already put the
		// new sort layout into the description.
		getViewDesc().setSortLayout(ColumnDescs.getSortLayout(getViewModel().getAllColumnDescs()));

		if (getViewDesc().isInternalLayoutModified()) {
			getViewDesc().save(getViewContext(), isInner());
			getViewDesc().internalSaveLayout();
		}

		// The table may not exist yet while the panel is being built, so the header is reset only
		// when it is present.
		if (getCnfTable() != null) {
			getCnfTable().resetHeader();
		}
	}

	@Override
	protected CnfView makeConfViewSort(ViewModel model) {
		return new CnfViewSortCtrl(getViewModel(), model, CnfView.TabFilter.TAB_MASK, null);
	}

}
