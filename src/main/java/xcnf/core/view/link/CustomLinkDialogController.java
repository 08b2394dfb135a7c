package xcnf.core.view.link;

import xcnf.core.view.panel.ViewPanel;

/**
 * Opens a link in a dialog of its own instead of the default one.
 */
public interface CustomLinkDialogController {

  /**
   * Gets the master panel and the link to be opened from it.
   */
  void open(ViewPanel masterViewPanel, LinkDesc linkDesc);
}
