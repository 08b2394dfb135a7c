package xcnf.core.view.model;

public final class ViewModelHelper {
}
