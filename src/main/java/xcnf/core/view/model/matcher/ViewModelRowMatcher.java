package xcnf.core.view.model.matcher;

import xcnf.core.view.model.ViewModel;

/**
 * Tells whether a row of a view model fits, e.g. may be selected.
 */
@FunctionalInterface
public interface ViewModelRowMatcher<T extends ViewModel> {

  /**
   * row is an index into the given view model; being functional, a lambda can serve as matcher.
   */
  boolean matches(T viewModel, int row);
}
