/*
 * A Swing dialog that hosts a single view panel in the centre of its content pane. A later
 * setViewPanel call takes out the previous panel's component before adding the new one.
 */
package xcnf.core.view.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;

import xcnf.core.view.panel.ViewPanel;

/**
 * A dialog showing a view panel.
 */
public class ViewDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  private ViewPanel viewPanel;

  public ViewDialog(Frame owner, boolean modal) {
    super(owner, modal);
  }

  public ViewDialog(Window owner, ModalityType modalityType) {
    super(owner, modalityType);
  }

  public ViewPanel getViewPanel() {
    return viewPanel;
  }

  /**
   * Shows the panel in the centre of the dialog.
   */
  public void setViewPanel(ViewPanel viewPanel) {
    // Without this removal, the old component would stay in the content pane beside the new one.
    if (this.viewPanel != null) {
      getContentPane().remove(this.viewPanel.getComponent());
    }
    this.viewPanel = viewPanel;
    // The panel must not be null, because its component is fetched here.
    getContentPane().add(viewPanel.getComponent(), BorderLayout.CENTER);
  }
}
