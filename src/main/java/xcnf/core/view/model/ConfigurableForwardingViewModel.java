package xcnf.core.view.model;

import java.util.Objects;

/**
 * Base of view models configured around a delegate model, to which they forward all calls they
 * don't change.
 */
public abstract class ConfigurableForwardingViewModel extends ForwardingViewModel {

  private final ViewModel delegate;

  protected ConfigurableForwardingViewModel(ViewModel delegate) {
    // A null delegate fails here at construction, so forwarded calls never meet a null delegate.
    this.delegate = Objects.requireNonNull(delegate);
  }

  @Override
  protected final ViewModel delegate() {
    return delegate;
  }
}
