package xcnf.core.view.link;

/**
 * Enables the link while a condition on the selected rows of the controlling view panel holds.
 */
public abstract class AbstractSelectionLinkController extends EventBasedLinkController {

  private final LinkControl linkControl = new SimpleLinkControl(this);

  /**
   * @return whether the link is enabled for the selected rows
   */
  protected abstract boolean checkConditionOnSelectedRows();

  @Override
  public void control() {
    // The condition is checked again on every call, so the link follows the current selection.
    linkControl.setEnabled(checkConditionOnSelectedRows());
  }

  @Override
  protected void controlLink(boolean initialState) {
    // The initial state is applied as given, without checking the condition.
    linkControl.setEnabled(initialState);
  }
}
