package xcnf.core.view.paster;

import xcnf.core.view.model.ViewModel;

/**
 * A paster pasting into the given model and taking no parameters unless overridden.
 */
public abstract class PasterAdapter implements Paster {

  @Override
  public void parseParams(String params) {
    // no parameters
  }

  @Override
  public ViewModel getDerivedModel(ViewModel viewModel) {
    return viewModel;
  }
}
