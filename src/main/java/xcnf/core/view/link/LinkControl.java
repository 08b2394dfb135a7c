package xcnf.core.view.link;

/**
 * What a link controller controls: the action or tab of a link.
 */
public interface LinkControl {

  /**
   * Called with the result of each check the controller makes.
   */
  void setEnabled(boolean enabled);
}
