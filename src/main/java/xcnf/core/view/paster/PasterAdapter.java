package xcnf.core.view.paster;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * A paster pasting into the given model and taking no parameters unless overridden.
 */
public abstract class PasterAdapter implements Paster {

  @Override
  public void setViewContext(ViewContext viewContext) {
    // the pasters based on this adapter take the context from the models they paste into
  }

  @Override
  public void parseParams(String params) {
    // no parameters
  }

  /**
   * Pastes into the given model unchanged and throws no IOException.
   */
  @Override
  public ViewModel getDerivedModel(ViewModel viewModel) {
    return viewModel;
  }
}
