package xcnf.core.view.importer;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import xcnf.core.view.dialog.XViewDialog;
import xcnf.core.view.panel.ViewPanel;

/**
 * Shows the rows to be imported from an exchange file, to be confirmed or cancelled.
 */
final class ExchangeImportDialog extends XViewDialog {

  private static final long serialVersionUID = 1L;

  ExchangeImportDialog(ViewPanel mergePanel, Component locator) {
    // The owner is the locator itself if it is a window, otherwise its window ancestor, and null
    // without a locator.
    super(locator == null ? null : locator instanceof Window window ? window : SwingUtilities.getWindowAncestor(locator),
        mergePanel, Check.NONE);
    setTitle("Import: " + mergePanel.getViewDesc().getViewTitle());
    // Packed first, so the dialog's size is known when it is placed next to the locator.
    pack();
    setLocationRelativeTo(locator);
  }
}
