package xcnf.core.view.importer;

import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanel;

/**
 * The panel of imported rows shown beside the rows of the view they are compared with.
 */
public final class DiffViewPanel extends SimpleViewPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Null until setMasterPanel is called.
   */
  private ViewPanel masterPanel;

  public void setMasterPanel(ViewPanel masterPanel) {
    this.masterPanel = masterPanel;
  }
}
