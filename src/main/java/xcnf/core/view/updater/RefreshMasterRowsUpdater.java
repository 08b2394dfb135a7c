package xcnf.core.view.updater;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.RawModel;

/**
 * Refreshes the master rows of the updated detail rows.
 *
 * @see RefreshUpdater RefreshUpdater for additional information/usage notes
 */
public class RefreshMasterRowsUpdater extends RefreshUpdater {

  /** Flag to check if a row was deleted in the current transaction */
  boolean wasRowDeleted;

  @Override
  @OverridingMethodsMustInvokeSuper
  public void updateAfterCommit(final ViewModel model) throws UpdaterException {
    // Detail rows are refreshed first, then the master rows.
    super.updateAfterCommit(model);
    refreshMasterModel(model);
  }

  @Override
  @OverridingMethodsMustInvokeSuper
  public void updateBeforeStore(final ViewModel model) throws UpdaterException {
    final RawModel internalModel = model.getRawModel();
    // Recorded before store, since deletions can no longer be told from the raw model once the
    // store has run.
    wasRowDeleted =
        IntStream.range(0, internalModel.getRowCount()).anyMatch(internalModel::isDeleted);
  }

  /**
   * If a row was deleted all base rows of the master model are refreshed because we can not
   * reliably compute the rows to refresh in the master model. Otherwise we translate the indizes
   * from the detail model to the master model
   *
   * @return Indizes of rows to refresh in the master model
   */
  protected int[] getMasterBaseRowIndizes(final ViewModel model) {
    final ViewSatellite sat = model.getSatellite();
    return wasRowDeleted
        ? sat.getBaseRowIndizes()
        : getUpdatedRows().primitiveStream().map(sat::resolveBaseRowIndex).distinct().toArray();
  }

  /** Refreshes all rows in the master model defined by {@link #getMasterBaseRowIndizes} */
  protected void refreshMasterModel(final ViewModel model) {
    final ViewModel masterModel = model.getMasterBaseModel();
    if (masterModel == null) {
      return;
    }
    for (final int masterRow : getMasterBaseRowIndizes(model)) {
      refreshMasterAndKeepModifications(masterModel, masterRow);
    }
  }

  /**
   * Saves all changes which has been made prior to the refresh and restores them after it
   *
   * @see #saveModified
   * @see #restoreModified
   */
  private static void refreshMasterAndKeepModifications(
      final ViewModel masterModel, final int masterRow) {
    // A refresh would drop unsaved edits in the master row, so modified values are captured and
    // put back afterwards.
    final Map<Integer, Object> storedValues = saveModified(masterModel, masterRow);
    masterModel.refreshRow(masterRow);
    restoreModified(masterModel, masterRow, storedValues);
  }

  /** Saves all changed values at <code>rowIndex</code>. */
  private static Map<Integer, Object> saveModified(
      final ViewModel viewModel, final int rowIndex) {
    final Map<Integer, Object> storedValues = new HashMap<>();
    final int columnCount = viewModel.getColumnCount();
    for (int column = 0; column < columnCount; column++) {
      if (viewModel.isModified(rowIndex, column)) {
        storedValues.put(column, viewModel.getValueAt(rowIndex, column));
      }
    }
    return storedValues;
  }

  /** Restores all changed values at <code>rowIndex</code>. */
  private static void restoreModified(
      final ViewModel viewModel,
      final int rowIndex,
      final Map<Integer, Object> values) {
    for (final Map.Entry<Integer, Object> value : values.entrySet()) {
      viewModel.setValueAt(value.getValue(), rowIndex, value.getKey());
    }
  }
}
