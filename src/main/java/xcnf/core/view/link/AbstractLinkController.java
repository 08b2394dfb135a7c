/*
 * Keeps the target a link controller drives, and provides a shared helper that enables or disables
 * it. Each connect overload records the controlling view panel plus one target: either an Action,
 * or a TabbedPane with a tab index. The fields of the other target are left as they were.
 * SimpleLinkControl reads the targets back through the final getters and switches each one that is
 * not null, so subclasses only decide when to toggle.
 */
package xcnf.core.view.link;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;

public abstract sealed class AbstractLinkController implements LinkController permits EventBasedLinkController, DetailViewExistsLinkController {

  private static final Logger logger = LoggerFactory.getLogger(AbstractLinkController.class);

  private ViewPanel controllingViewPanel;
  private Action linkAction;
  // -- tabbedPane based links --
  private TabbedPane tabbedPane;
  /**
   * Stays 0 when only the Action overload of connect has run; it is used only when tabbedPane is
   * not null.
   */
  private int tabbedPaneIndex;

  public final ViewPanel getControllingViewPanel() {
    return controllingViewPanel;
  }

  public final Action getLinkAction() {
    return linkAction;
  }

  public final TabbedPane getTabbedPane() {
    return tabbedPane;
  }

  public final int getTabbedPaneIndex() {
    return tabbedPaneIndex;
  }

  @Override
  public final void connect(ViewPanel masterViewPanel, LinkDesc linkDesc, Action linkAction) {
    logger.debug("connect link {} action: {}", linkDesc.linkName, linkAction);
    this.controllingViewPanel = masterViewPanel;
    this.linkAction = linkAction;
  }

  @Override
  public final void connect(ViewPanel masterViewPanel, LinkDesc linkDesc, TabbedPane tabbedPane, int tabbedPaneIndex) {
    logger.debug("connect link {} tabbed pane: {}", linkDesc.linkName, tabbedPane);
    this.controllingViewPanel = masterViewPanel;
    this.tabbedPane = tabbedPane;
    this.tabbedPaneIndex = tabbedPaneIndex;
  }

  //
  // Nested classes
  //

  protected final static class SimpleLinkControl implements LinkControl {

    private static final Logger logger = LoggerFactory.getLogger(SimpleLinkControl.class);

    private final AbstractLinkController linkController;

    public SimpleLinkControl(AbstractLinkController linkController) {
      this.linkController = linkController;
    }

    @Override
    public void setEnabled(boolean enabled) {
      logger.debug("{} link controls", enabled ? "enable" : "disable");
      // The two targets are handled independently, and a target that was never connected is
      // skipped. A controller connected only to an Action toggles just that Action.
      Action controlledAction = linkController.getLinkAction();
      if (controlledAction != null) {
        controlledAction.setEnabled(enabled);
      }
      TabbedPane controlledTabbedPane = linkController.getTabbedPane();
      if (controlledTabbedPane != null) {
        controlledTabbedPane.setEnabledAt(linkController.getTabbedPaneIndex(), enabled);
      }
    }
  }
}
