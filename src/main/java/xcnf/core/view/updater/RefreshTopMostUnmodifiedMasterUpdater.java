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
    // After a commit the model should be clean; a still-modified model is only logged and no
    // refresh happens.
    if (viewModel.isModified()) {
      logger.warn("Encountered modified view model in after commit state: {}", viewModel);
      return;
    }
    ViewPanels.refreshSelection(
        ViewModels.getTopMostUnmodifiedMasterModel(viewModel).getViewPanel());
  }
}
