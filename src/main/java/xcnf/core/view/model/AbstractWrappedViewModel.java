package xcnf.core.view.model;

import xcnf.core.context.ViewContext;

/**
 * Base of view models that add behaviour around the rows of a simple view model they wrap, e.g.
 * form rows injected after loading. The wrapped model takes the description, data access and
 * context given to this one.
 */
public abstract class AbstractWrappedViewModel extends ForwardingViewModel {

  /**
   * Made without a context, which it takes later, as the class comment says; delegate() never
   * returns null.
   */
  private final ViewModel wrapped = new SimpleViewModel((ViewContext) null);

  protected AbstractWrappedViewModel() {
  }

  @Override
  protected final ViewModel delegate() {
    return wrapped;
  }
}
