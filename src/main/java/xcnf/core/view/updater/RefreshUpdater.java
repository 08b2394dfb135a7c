package xcnf.core.view.updater;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Snapshot of changed rows in the {@link ViewModel ui-/viewmodel}. All rows which have to be
 * refreshed are stored in the {@link #updatedRows} member. Implementations are encouraged to invoke
 * the super implementations of {@link #updateAfterStore(ViewModel)} . The intended usage of this
 * type can be seen in the {@link RefreshMasterRowsUpdater RefreshMasterRowsUpdater}.
 */
public class RefreshUpdater extends ConfigurableUpdaterAdapter {

  /** Index list of the changed rows in the viewmodel */
  private final MutableIntList updatedRows = new IntArrayList();

  /**
   * @return All rows which need to be refreshed
   */
  protected final IntList getUpdatedRows() {
    // Hands out an immutable copy so subclasses cannot change the collected rows.
    return updatedRows.toImmutable();
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void updateAfterStore(final ViewModel model) throws UpdaterException {
    // Cleared on every store, so rows are never carried over from an earlier transaction.
    updatedRows.clear();
    final int rows = model.getRowCount();
    for (int row = 0; row < rows; row++) {
      if (model.isNew(row) || model.isModified(row)) {
        updatedRows.add(row);
      }
    }
  }

  /**
   * Performs a {@link ViewModel refresh} of all found {@link #updatedRows}. Does nothing if the
   * {@link ViewModel viewmodel} has no rows or no rows were updated
   */
  @Override
  @OverridingMethodsMustInvokeSuper
  public void updateAfterCommit(final ViewModel viewModel) throws UpdaterException {
    if (viewModel.getRowCount() == 0 || updatedRows.isEmpty()) {
      return;
    }
    ViewPanel viewPanel = viewModel.getViewPanel();
    // The selection is kept across the refresh when a panel exists.
    if (viewPanel != null) {
      viewPanel.saveSelection();
    }
    viewModel.refreshRows(updatedRows.toArray());
    if (viewPanel != null) {
      viewPanel.restoreSelection();
    }
  }
}
