package xcnf.core.view;

public class SingleValueModel {
}
