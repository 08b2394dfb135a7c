package xcnf.core.view.dialog;

public class MultipleEditMaskItem {
}
