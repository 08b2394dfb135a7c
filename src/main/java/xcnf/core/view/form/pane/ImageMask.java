/*
 * Shows one image for the selected master row, loaded from the database by that row's NR column
 * value. The image is cleared whenever zero or several rows are selected. The last key is
 * remembered so that reselecting the same row does not read it again.
 */
package xcnf.core.view.form.pane;

import java.awt.BorderLayout;
import java.sql.SQLException;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.form.builder.ImagePanel;
import xcnf.core.view.form.builder.XfImageReader;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

public final class ImageMask
extends AbstractMaskPane {

   private static final Logger logger = LoggerFactory.getLogger(ImageMask.class);

   private ImagePanel myImagePanel;
   private Object     myLastKey;

   public ImageMask() {
      super();
   }

   @Override
   public void build(final String parameter, final int formType, final ViewPanel viewPanel) {
      final JPanel panel = getMaskPanel();
      panel.setLayout(new BorderLayout());
      myImagePanel = new ImagePanel();
      panel.add(myImagePanel);
   }

   @Override
   public void fill(final int[] rows, final FillReason reason) {
      if (rows.length != 1) {
         // clear
         clear();
         // Resetting the key means the next single-row selection reloads even when it is the same
         // row as before.
         myLastKey = Integer.valueOf(-1);
      } else {
         final ViewModel viewModel = myViewPanel.getViewModel();
         final Object keyValue = ViewModels.getValueAt(viewModel, rows[0], "NR");
         // Skips the database read when the row's NR value equals the one already shown.
         if (keyValue.equals(myLastKey)) {
            // no new image to load
            return;
         }
         // The key is updated before reading, so a failed read is not retried for the same row;
         // the panel is just emptied.
         myLastKey = keyValue;
         try {
            final XfImageReader reader = new XfImageReader();
            myImagePanel.setContent(reader.readFromDB(myViewPanel.getViewContext(), myLastKey));
         } catch (final SQLException exc) {
            logger.debug("", exc);
            myImagePanel.setContent(null);
         }
      }
   }

   @Override
   protected void fill(final int row, final boolean changed, final boolean mustTransfer) {
   }

   @Override
   public void clear() {
      myImagePanel.setContent(null);
   }

   @Override
   public void setFocusAt(final int index) {
   }

   @Override
   public MaskField getFieldAt(final int index) {
      return null;
   }

}
