/*
 * Extends a generic view panel for user rows. A new row gets the APP_ID of the panel's view
 * context, and a copied row is selected after insertion when it is visible. A refresh that is not
 * aborted also rolls back the data source if the model had unsaved changes.
 */
package xcnf.core.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanels;

@Internal
public final class XUsrPanel extends SimpleViewPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(XUsrPanel.class);
	
	@Override
	public int doInsert() {
		logger.debug("Insert new user.");
		int newRow = super.doInsert();
		// The row index returned by super.doInsert is used directly to write APP_ID into the new
		// row.
		initUsr(newRow);
		return newRow;
	}
	
	@Override
	protected int doInsertCopy() {
		// Both conditions must hold: pending edits must be stopped and a row must be selected,
		// otherwise nothing is copied and -1 is returned.
		if (stopEditing() && !ViewPanels.isSelectionEmpty(this)) {
			int dstModelRowIndex = copyParamsSupplier.get().insertCopy(ViewPanels.selectedModelRowOf(this));
			if (dstModelRowIndex == -1) {
				return -1;
			}
			// JTable.convertRowIndexToView returns -1 for a row its sorter hides, and a panel
			// without a table also yields -1; in both cases no row is selected.
			int dstViewRowIndex = getOptionalJTable().map(table -> table.convertRowIndexToView(dstModelRowIndex)).orElse(-1);
			// Select the copied row
			if (dstViewRowIndex != -1) {
				// The method takes a model row index.
				ViewPanels.selectModelRowOf(this, dstModelRowIndex, true);
			}
			// Returns the model index of the copy, not its view index.
			return dstModelRowIndex;
		}
		return -1;
	}
	
	private void initUsr(int row) {
		Integer appId = ViewContexts.getAppIdFor(getViewContext());
		logger.debug("Initialize user application id to {}.", appId);
		ViewModels.setValueAt(getViewModel(), appId, row, "APP_ID");
	}
	
	@Override
	public boolean doRefresh(boolean reload) {
		// Read before super.doRefresh, which may reload the model, so the state before the refresh
		// decides whether to roll back.
		boolean wasModified = getViewModel().isModified();
		boolean wasAborted = super.doRefresh(reload);
		// A true result from super is passed on unchanged and skips the rollback.
		if (wasAborted) {
			return true;
		}
		if (wasModified) {
			getViewContext().getDataSource().rollback();
		}
		return false;
	}

	
}
