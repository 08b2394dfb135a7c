package xcnf.core.view.model;

public abstract class ConfigurableForwardingViewModel extends ForwardingViewModel {
}
