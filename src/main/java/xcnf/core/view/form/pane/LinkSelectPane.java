/*
 * Embeds a select view whose view name, context number, owner and column layout all come from
 * fields of the selected master row. parseParams stores the column names to read. On a single-row
 * fill, fillSingleRow rebuilds the embedded panel when the view, layout or editability changes,
 * then points it at the row's context. Zero or several rows show an empty panel and register an
 * empty master key. A wait cursor is shown during each fill.
 */
package xcnf.core.view.form.pane;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JPanel;

import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.select.SelectViewPanel;
import xcnf.core.view.table.DataModel;

public sealed class LinkSelectPane
extends AbstractLinkPane
permits XdLinkSelectPane {

   private boolean editable;
   private final JPanel emptyPanel = new JPanel();
   private String myViewNameColumn;
   private String myBdoNrColumn;
   private String myBdoUsrColumn;
   private String myColumnsColumn;
   private String columns;
   private String myViewName;
   
   /**
    * Needs five tokens: view-name column, context-number column, user column, columns column and
    * link name. Then optionally ":" starts a filter, or a number sets myMax and may be followed by
    * ":" and a filter. For example "V N U C lnk 10 : ..." sets myMax to 10.
    */
   @Override
   public void parseParams(final String params, final DataModel model) {
      myParams = params;
      dataModel = model;
      final StringTokenizer st = new StringTokenizer(params);
      myViewNameColumn = st.nextToken();
      myBdoNrColumn = st.nextToken();
      myBdoUsrColumn = st.nextToken();
      myColumnsColumn = st.nextToken();
      myLinkName = st.nextToken();
      
      if (st.hasMoreTokens()) {
         String name = st.nextToken();
         if (":".equals(name)) {
            parseFilter(st);
         } else {
            myMax = Integer.parseInt(name);
            if (st.hasMoreTokens()) {
               name = st.nextToken();
               if (":".equals(name)) {
                  parseFilter(st);
               }
            }
         }
      }
   }

   @Override
   protected void modifyViewPanel() {
      // Applies the row-derived editability to the embedded panel and drops its command panel.
      final SelectViewPanel spa = (SelectViewPanel) localLinkPaneViewPanel;
      spa.setEdt(editable);
      spa.setCmdPanel(null);
   }

   @Override
   protected void setColumns() {
      final SelectViewPanel spa = (SelectViewPanel) localLinkPaneViewPanel;
      if (columns != null) {
         spa.setColumns(columns);
      }
   }

   /** Register Key of current Context. */
   private void registerMasterKey(final int... rows) {
      ensureKeyIndexExists();
      // Only a single row gives a real key; no rows or several rows register EMPTY_KEY.
      masterKey = rows.length == 1? newMasterKey(rows) : EMPTY_KEY;
   }

   @Override
   public void fill(final int[] rows, final FillReason reason) {
      try {
         Cursors.setCursor(Cursor.WAIT_CURSOR, getMaskPanel(), true);
         switch (rows.length) {
            case 0 :    // no rows
               clear();
               registerMasterKey(rows);
               break;
            case 1 :    // single row
               fillSingleRow(rows[0], reason);
               break;
            default :   // more than one row
               clear();
               registerMasterKey(rows);
               checkMustTransferM(rows);
               break;
         }
      } finally {
         // Restored in finally so the wait cursor is cleared even if filling throws.
         Cursors.setCursor(Cursor.DEFAULT_CURSOR, getMaskPanel(), false);
      }
   }

   /** Fill PaneView with Single Row of MasterData. */
   private void fillSingleRow(final int row, final FillReason reason) {
      // ---Must create new ViewPanel? ---
      final String viewName = ViewModels.getValueAt(getMasterModel(), row, myViewNameColumn, String.class);
      if (viewName == null) {
         fill(CLEAR, FillReason.CLEAR_PANE);
      } else {
         final String newColumns = loadColumnsConfiguration(row);
         final boolean newSaved = getMasterModel().isModified();
         // check for Author
         final Integer usrNr = ViewModels.getValueAtQuietly(getMasterModel(), row, myBdoUsrColumn, Integer.class);
         // The pane is editable when no user is stored for the row, or when that user is the
         // current context's user.
         boolean newEditable = usrNr == null;        // true if not set
         if (usrNr != null && usrNr.intValue() == ViewContexts.getUserIdFor(getMasterModel().getViewContext())) {
            newEditable = true;
         }
         // A rebuild happens if the view name differs, if editability differs, or if the columns
         // setting differs while the master model is not modified.
         if (!Objects.equals(viewName, myViewName)
               || (!Objects.equals(newColumns, columns)
                     && !newSaved)
               || newEditable != editable) {
            myViewName = viewName;
            editable = newEditable;
            linkDesc.viewModifier = "modelParams :" + myViewName + " cmdPanelParams reduced";
            localLinkPaneViewPanel = null;
            columns = loadColumnsConfiguration(row);
            rebuild(row);
         }
         // The context is reloaded on a selection change or when the row's key no longer matches
         // the registered master key.
         if (reason == FillReason.SELECTION_CHANGED|| !compareKeys(row)) {
            registerMasterKey(row);
            localLinkPaneViewModel.setMasterRows();
            final Long newContext = ViewModels.getValueAt(getMasterModel(), row, myBdoNrColumn, Long.class);
            // A row without a context number clears the pane and returns before checkMustTransfer.
            if (newContext == null) {
               fill(CLEAR, FillReason.CLEAR_PANE);
               return;
            }
            if (!(localLinkPaneViewPanel instanceof SelectViewPanel spa)) {
               throw new IllegalStateException();
            }
            spa.setNewContext(newContext);
            localLinkPaneViewPanel.start();
         }
         checkMustTransfer(row);
      }
   }

   protected String loadColumnsConfiguration(final int row) {
      return ViewModels.getValueAtQuietly(getMasterModel(), row, myColumnsColumn, String.class);
   }

   @Override
   public void clear() {
      getMaskPanel().removeAll();
      getMaskPanel().add(emptyPanel, BorderLayout.CENTER);
      // Resetting the name forces the next single-row fill to rebuild the embedded panel.
      myViewName = null;
   }

   // NO STORE CURRENTLY

   @Override
   public void commit() {
   }

   @Override
   public void afterCommit() {
   }

   @Override
   public void doCommit() {
   }

   @Override
   public void doSaveLayout() {
   }

   @Override
   protected void checkMustTransferM(final int[] rows) {
      // With no rows a transfer is always flagged; otherwise the inherited check decides.
      if (rows.length == 0) {
         mustTransfer = true;
      } else {
         super.checkMustTransferM(rows);
      }
   }

   @Override
   public boolean enableStatus(final int row) {
      // Row -1 is disabled without consulting the inherited check.
      return row != -1 && super.enableStatus(row);
   }

}
