package xcnf.core.view.model;

public abstract class AbstractWrappedViewModel {
}
