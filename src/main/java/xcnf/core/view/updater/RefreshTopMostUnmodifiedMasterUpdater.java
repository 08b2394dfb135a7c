package xcnf.core.view.updater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanels;

public final class RefreshTopMostUnmodifiedMasterUpdater extends UpdaterAdapter {

  private static final Logger logger =
      LoggerFactory.getLogger(RefreshTopMostUnmodifiedMasterUpdater.class);

  @Override
  public void updateAfterCommit(final ViewModel viewModel) {
    // The panel calls this before it confirms the stored rows, so the model itself still counts
    // as modified: the walk starts at its master, and a modified master is not refreshed.
    final ViewModel masterModel = viewModel.getMasterBaseModel();
    if (masterModel == null || masterModel.isModified()) {
      logger.debug("No unmodified master model to refresh: {}", viewModel);
      return;
    }
    ViewPanels.refreshSelection(
        ViewModels.getTopMostUnmodifiedMasterModel(masterModel).getViewPanel());
  }
}
