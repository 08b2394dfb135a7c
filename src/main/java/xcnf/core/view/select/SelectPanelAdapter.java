/*
 * Wraps the view frame supplied by a SelectModelAdapter as a select panel. init() takes the frame
 * and its view panel from the adapter model and, if the link description names one, lets a
 * ViewFrameModifier adjust the frame. It then gets the select dialog panel and wires that panel's
 * data and option models back into the adapter model. The resulting JPanel holds the dialog panel
 * in the centre and the command panel, if any, at the bottom. Select, refresh, store and confirm
 * delegate to the inner view model, the dialog panel or the adapter model, and closeForInit undoes
 * what init wired up.
 */
package xcnf.core.view.select;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;

import xcnf.core.Labels;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.TableModelEvents;
import xcnf.core.util.Utilities;
import xcnf.core.view.Viewlet;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.ViewFrameModifier;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.ViewTableModelEvent;

/**
 * implementation of a runtime view panel for select model.
 */
public final class SelectPanelAdapter extends SimpleViewPanel implements SelectViewPanel
{
   private static final long serialVersionUID = 1L;

   // set by init():
   private ViewFrame innerViewFrame;
   private ViewPanel innerViewPanel;
   private SelectDialogPanel innerSelectPanel;
   private SelectModelAdapter innerSelectModel;
   /**
    * Column specification handed to getSelectDialogPanel in init(), so setColumns only has an
    * effect when called before init().
    */
   private String myColumns;
   /**
    * Editable flag handed to getSelectDialogPanel in init(); it defaults to true and is changed
    * through setEdt before init().
    */
   private boolean localSelectPanelAdapterMyEditable = true;
   private JPanel selectPanel;

   @Override
   public Component getComponent()
   {
      // Null until init() has built the panel.
      return selectPanel;
   }

   @Override
   public void init()
   {
      innerSelectModel = (SelectModelAdapter) getViewModel();
      innerViewFrame = ((SelectModelAdapter) getViewModel()).getViewFrame();
      innerViewFrame.setTemporaryClose(true);
      final LinkDesc linkDesc = getViewModel().getLinkDesc();
      // The frame modifier is optional and is created by name through the view context; any of the
      // three reflective failures is rethrown unchecked with the modifier name.
      if (linkDesc.frameModifier != null) {
         try {
            final ViewFrameModifier frameModifier = ViewContexts.newInstanceOf(getViewContext(), linkDesc.frameModifier,
                    ViewFrameModifier.class);
            frameModifier.modifyViewFrame(innerViewFrame);
         } catch (ClassNotFoundException | InstantiationException | IllegalAccessException failure) {
            throw new IllegalStateException("Can't create frame modifier: " + linkDesc.frameModifier, failure);
         }
      }
      innerViewPanel = innerViewFrame.getViewPanel();
      // Columns and the editable flag stored before init() are passed on here.
      innerSelectPanel = innerViewPanel.getSelectDialogPanel(null, localSelectPanelAdapterMyEditable, myColumns);
      final DataModel selectModel = innerSelectPanel.getSelectModel();
      // The dialog's select model and option model are pushed into the adapter model, and this
      // panel listens to it; closeForInit removes that listener.
      innerSelectModel.setSelectModel(selectModel);
      innerSelectModel.setOptionModel(innerSelectPanel.getViewDescModel());
      innerSelectModel.addTableModelListener(this);
      makeActions(getViewDesc());
      selectPanel = new JPanel(new BorderLayout());
      // The cast requires the dialog panel implementation to be a JPanel.
      selectPanel.add((JPanel) innerSelectPanel, BorderLayout.CENTER);
      if (myCmdPanel != null) {
         myCmdPanel.init();
         selectPanel.add(myCmdPanel, BorderLayout.SOUTH);
      }
   }

   @Override
   public void setEditable(boolean editable)
   {
      innerSelectPanel.setEditable(editable);
   }

   @Override
   public void setNewContext(long newContextNr)
   {
      innerSelectPanel.setContext(newContextNr, true);
   }

   @Override
   protected boolean doSelect()
   {
      // An edit that cannot be finished aborts the select and reports true; a completed select
      // returns false.
      if (!stopEditing()) {
         return true;
      }
      final ViewModel innerViewModel = getInner().getViewModel();
      // Case sensitivity is copied from the dialog panel before the refresh so the reload uses the
      // current setting.
      innerViewModel.setCaseSensitive(innerSelectPanel.isCaseSensitive());
      try {

         // Refresh, then load, then show the frame; an SQLException from the database is rethrown
         // unchecked.
         innerViewModel.refreshDbi(true, null, false);
         innerViewModel.loadFromDbi();
         innerViewFrame.setVisible(true);
      } catch (SQLException failure) {
         throw new IllegalStateException(failure);
      }
      return false;
   }

   @Override
   public boolean doRefresh(boolean withContextChange)
   {
      // Proceeds only when editing stops and the save check is not cancelled, and reloads the
      // select table only on a context change; returns false when handled and true when aborted.
      if (stopEditing() && checkForSave(withContextChange) != Viewlet.SaveType.CANCEL) {
         if (withContextChange) {
            initSelectModel();
         }
         return false;
      }
      return true;
   }

   /**
    * Liest die Selectabelle neu ein.
    */
   private void initSelectModel()
   {
      try {
         getViewModel().refresh();
      } catch (IOException exc) {
         // An IOException from the model refresh is rethrown unchecked.
         throw new IllegalStateException("Failed to initialize select model.", exc);
      }
   }

   /**
    * Save nur Detailfelder ?
    */
   @Override
   protected void doStore(boolean detailsOnly)
   {
      // detailsOnly is ignored, so the whole dialog panel is saved either way.
      store();
   }

   @Override
   public void store()
   {
      innerSelectPanel.save();
   }

   @Override
   public void doConfirm()
   {
      confirm();
   }

   @Override
   public void confirm()
   {
      getViewModel().confirm();
   }

   @Override
   public void closeForInit()
   {
      // Dialogs and the command panel are released first; the listener is removed before the frame
      // is closed and all inner references are cleared, so init() must run again before further
      // use.
      if (myCnfMaskDialog != null) {
         myCnfMaskDialog.dispose();
         myCnfMaskDialog = null;
      }
      if (myCnfSelectDialog != null) {
         myCnfSelectDialog.dispose();
         myCnfSelectDialog = null;
      }
      if (myCmdPanel != null) {
         myCmdPanel.close();
      }
      innerSelectModel.removeTableModelListener(this);
      removeAll();
      innerViewFrame.close();
      innerViewFrame = null;
      innerViewPanel = null;
      innerSelectModel = null;
      innerSelectPanel = null;
   }

   @Override
   protected Viewlet.SaveType checkForSaveLayout()
   {
      // Layout changes of this panel never ask to be saved.
      return Viewlet.SaveType.NONE;
   }

   @Override
   public void tableChanged(TableModelEvent e)
   {
      // The mask is refilled only for non-header events when rows exist, not for
      // ViewTableModelEvent and not while a value is changing; the checks run in order from
      // structure change to data change, insert, current row, all rows, then anything else.
      if (e.getType() != TableModelEvent.HEADER_ROW && rowCount > 0 && !(e instanceof ViewTableModelEvent)
              && !isValueChanging) {
         if (TableModelEvents.isStructureChangeEvent(e)) {
            // Struktur hat sich veraendert - neue Maske wird aufgebaut
            fillMaskPane(MaskPane.FillReason.TABLE_STRUCTURE_CHANGED);
         } else if (TableModelEvents.isTableDataChangeEvent(e)) {
            // Tabellendaten haben sich veraendert - Maske wird aktualisiert
            fillMaskPane(MaskPane.FillReason.TABLE_DATA_CHANGED);
         } else if (e.getType() == TableModelEvent.INSERT) {
            // neuer Datensatz wurde eingefuegt
            fillMaskPane(MaskPane.FillReason.TABLE_ROW_INSERTED);
         } else if (TableModelEvents.isCurrentRowUpdated(e, getViewModel())) {
            // current row wurde geupdated
            fillMaskPane(MaskPane.FillReason.TABLE_CURRENT_ROW_UPDATED);
         } else if (TableModelEvents.isTableRowUpdateEventForAllRows(e, getViewModel())) {
            // Alle Zeilen wurden geupdated
            fillMaskPane(MaskPane.FillReason.TABLE_ALL_ROWS_UPDATED);
         } else {
            fillMaskPane(MaskPane.FillReason.OTHER_TABLE_CHANGES);
         }
      }
      // The title of the enclosing internal frame is refreshed for every event, including filtered
      // ones, when such a frame exists.
      JInternalFrame selectPanelParentFrame = Utilities.getParentJInternalFrame(selectPanel);
      if (selectPanelParentFrame != null) {
         selectPanelParentFrame.setTitle(getViewModel().getCurrentTitle());
      }
   }

   @Override
   public ViewPanel getInner()
   {
      return innerViewPanel;
   }

   @Override
   public SelectDialogPanel getInnerSelect()
   {
      return innerSelectPanel;
   }

   @Override
   public boolean isModified()
   {
      // The null check covers calls before init() and after closeForInit().
      return (innerSelectModel != null && innerSelectModel.isModified()) || super.isModified();
   }

   @Override
   protected String getSelectActionName()
   {
      return Labels.executeLabel();
   }

   @Override
   public void setColumns(String myColumns)
   {
      this.myColumns = myColumns;
   }

   @Override
   public void setEdt(boolean editable)
   {
      // Only stores the flag for init(); setEditable acts on the existing dialog panel instead.
      this.localSelectPanelAdapterMyEditable = editable;
   }

}
