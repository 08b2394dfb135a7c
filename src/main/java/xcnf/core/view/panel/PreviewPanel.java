package xcnf.core.view.panel;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import xcnf.core.view.link.LinkDesc;

/** View panel with a plain context menu and without link actions. */
public final class PreviewPanel extends SimpleViewPanel {

   private static final long serialVersionUID = 1L;

   @Override
   protected JPopupMenu buildContextMenu() {
      return new JPopupMenu("Standard-Kommandos");
   }

   /** does nothing and implicitly denotes absence of links. */
   @Override
   boolean registerLinkAction(LinkDesc linkDesc, Action action) {
      return false;
   }

}
