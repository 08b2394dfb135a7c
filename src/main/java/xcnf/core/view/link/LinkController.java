package xcnf.core.view.link;

import javax.swing.Action;

import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;

/**
 * Enables or disables the action or tab of a link depending on the state of the controlling view
 * panel. Configured in XCNF_LINK.LINK_CONTROLLER.
 */
public interface LinkController {

  /**
   * @param params the whole specification, starting with the class name
   */
  default void parseParams(String params) {
    // no parameters by default
  }

  void connect(ViewPanel masterViewPanel, LinkDesc linkDesc, Action linkAction);

  void connect(ViewPanel masterViewPanel, LinkDesc linkDesc, TabbedPane tabbedPane, int tabbedPaneIndex);

  /**
   * Starts controlling: the link is checked once now.
   */
  default void start() {
    // Overriding control also changes what start does.
    control();
  }

  /**
   * Checks the link and enables or disables it.
   */
  void control();

  /**
   * @return whether the controller enables the link by itself, e.g. when the link is opened
   *         without a selection; then the panel's action handler leaves the link to it
   */
  default boolean isEnabling() {
    // Controllers are enabling unless they override this.
    return true;
  }
}
