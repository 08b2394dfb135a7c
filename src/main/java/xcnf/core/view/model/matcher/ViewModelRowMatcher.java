package xcnf.core.view.model.matcher;

@FunctionalInterface
public interface ViewModelRowMatcher<T extends xcnf.core.view.model.ViewModel> {
}
