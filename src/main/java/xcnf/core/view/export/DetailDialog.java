/*
 * A document-modal dialog that shows a link tree built from the given link descriptions and tree
 * spec, with OK and Cancel buttons. The caller shows it, and the call blocks until the dialog is
 * hidden. The caller then reads isCancelled and the link tree's selection.
 */
package xcnf.core.view.export;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;

import xcnf.core.Labels;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.panel.tree.LinkTree;

/**
 * Modal dialog choosing the linked detail views that go into an export.
 */
final class DetailDialog extends JDialog {

   private static final long serialVersionUID = 1L;

   private final LinkTree myLinkTree;

   /**
    * Starts true, so Cancel, the window's close button and Escape-like closes all count as
    * cancelled; only OK clears it.
    */
   private boolean myCancelled = true;

   DetailDialog(final Window owner, final String viewName, final LinkDesc[] linkDescs, final String treeSpec, final ViewContext context) {
      // DOCUMENT_MODAL blocks only the owner's window tree, and setVisible(true) does not return
      // until the dialog is hidden.
      super(owner, viewName + " - Details", ModalityType.DOCUMENT_MODAL);
      myLinkTree = new LinkTree(linkDescs, treeSpec);

      final JButton okButton = new XJButton(Labels.okLabel());
      okButton.addActionListener(e -> {
         // Set before hiding, so the caller sees false as soon as setVisible returns.
         myCancelled = false;
         setVisible(false);
      });
      final JButton cancelButton = new XJButton(Labels.cancelLabel());
      cancelButton.addActionListener(e -> setVisible(false));

      getContentPane().add(myLinkTree, BorderLayout.CENTER);
      getContentPane().add(JDialogs.newOkCancelOptionPane(okButton, cancelButton), BorderLayout.SOUTH);
      getRootPane().setDefaultButton(okButton);
      // Hiding instead of disposing keeps the tree and its selection readable after the dialog
      // closes.
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      setMinimumSize(new Dimension(300, 200));
      // pack sizes the dialog to its content but never below the 300 by 200 minimum. The dialog is
      // then centred on the owner, which needs the size to be known first.
      pack();
      setLocationRelativeTo(owner);
   }

   /**
    * @return true unless the dialog was closed with OK
    */
   boolean isCancelled() {
      return myCancelled;
   }

   LinkTree getLinkTree() {
      return myLinkTree;
   }
}
