/*
 * Gives MaskPane implementations a base in which every method declared here does nothing or
 * returns a fixed answer. Subclasses override only the methods they need. Queries answer false,
 * getters return null, validate and deepValidation report success, and checkForSave reports
 * nothing to save.
 */
package xcnf.core.view.form.pane;

import java.io.IOException;

import javax.swing.JPanel;

import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.table.DataModel;

public abstract class MaskPaneAdapter
implements MaskPane {

   @Override
   public void setViewPanel(final ViewPanel viewPanel) {
   }

   @Override
   public void setColumnModel(final ViewModel model) {
   }

   @Override
   public void parseParams(final String params, final DataModel dataModel) {
   }

   @Override
   public void setCmdPanel(final AbstractCmdPanel cmdPanel) {
   }

   @Override
   public void build(final String parameter, final int formType, final ViewPanel viewPanel) {
   }

   @Override
   public boolean isEmpty(final int row) {
      // No row counts as having empty required fields unless a subclass says so.
      return false;
   }

   @Override
   public void fill(final int[] rows, final FillReason reason) {
   }

   @Override
   public void clear() {
   }

   @Override
   public JPanel getMaskPanel() {
      // A null panel means a subclass that is shown on screen must override this.
      return null;
   }

   @Override
   public void connect(final TabbedPane tabbedPane, final int tabIndex) {
   }

   @Override
   public boolean showPanel(final ViewPanel viewPanel) {
      return false;
   }

   @Override
   public ViewPanel getDetailPanel(final String linkName) {
      return null;
   }

   @Override
   public boolean containsColumn(final AbstractColumnDesc ad) {
      return false;
   }

   @Override
   public void saveSelection() {
   }

   @Override
   public void restoreSelection() {
   }

   @Override
   public boolean mustTransfer() {
      // By default no transfer to detail panes is requested.
      return false;
   }

   @Override
   public boolean enableStatus(final int row) {
      return false;
   }

   @Override
   public void setFocusAt(final int row) {
   }

   @Override
   public MaskField getFieldAt(final int row) {
      return null;
   }

   @Override
   public boolean checkForModification() {
      return false;
   }

   @Override
   public Viewlet.SaveType checkForSave(final boolean dataAccessFlag) {
      // NONE tells callers there are no pending changes for this pane.
      return Viewlet.SaveType.NONE;
   }

   @Override
   public boolean validate(final boolean doNotif) {
      // Validation succeeds by default, so an adapter-only pane never blocks a save.
      return true;
   }

   @Override
   public boolean deepValidation() {
      return true;
   }

   @Override
   public void save(final boolean saveChanges) throws IOException {
   }

   @Override
   public void store() throws IOException {
   }

   @Override
   public void confirm() {
   }

   @Override
   public void commit() {
   }

   @Override
   public void afterCommit() {
   }

   @Override
   public void refresh(final Condition whereTerms) {
   }

   @Override
   public void doCommit() {
   }

   @Override
   public boolean doRefresh(final boolean resetWhereTerm) {
      // False reports that no refresh was performed.
      return false;
   }

   @Override
   public void doSaveLayout() {
   }

   @Override
   public boolean refreshLov(final int[] columns, final boolean insert) {
      // False reports that no value list was refreshed.
      return false;
   }

   @Override
   public void close() {
   }

   @Override
   public void openTab() {
   }

}
