/*
 * Holds saved select-criteria rows and tracks changes per row in an IS_MODIFIED column. Every
 * write through setValueAt, insertRow or updateRow sets that flag. save() first deletes each row
 * whose flag is false, so only changed rows reach the superclass save. makeClone builds a new
 * instance with the same context and dbi and the same column and row state fields.
 */
package xcnf.core.view.select;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.io.IOException;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

public final class SimpleCriteriaSaveModel extends SimpleViewModel implements CriteriaSaveModel
{
   private static final long serialVersionUID = 1L;

   @ConfigurableConstructor
   public SimpleCriteriaSaveModel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewContext viewContext)
   {
      super(viewContext);
   }

   @Override
   public void save(boolean optimisticLock) throws IOException
   {
      // only rows marked as modified are kept for saving
      ViewModels.deleteAllMatchingRows(this,
              row -> !ViewModels.getValueAt(this, row, "IS_MODIFIED", Boolean.class).booleanValue());
      super.save(optimisticLock);
   }

   @Override
   public void setValueAt(Object newValue, int zeile, int splalte)
   {
      // Writes go through super so the flag write does not re-enter this override and recurse.
      super.setValueAt(true, zeile, ViewModels.findColumn(this, "IS_MODIFIED"));
      super.setValueAt(newValue, zeile, splalte);
   }

   @Override
   public void insertRow(String viewName, String newCritName, long newContextNr, String newValue, boolean newEnabled,
           boolean newNegated, Modifier newModifier)
   {
      // insertRow() returns the index of the new row, which is then filled column by column, each
      // column found by name.
      int row = insertRow();
      super.setValueAt(viewName, row, ViewModels.findColumn(this, "VIEW_NAME"));
      super.setValueAt(newCritName, row, ViewModels.findColumn(this, "CRITERIA_NAME"));
      super.setValueAt(newContextNr, row, ViewModels.findColumn(this, "CONTEXT_NR"));
      super.setValueAt(newValue, row, ViewModels.findColumn(this, "CRITERIA_VALUE"));
      super.setValueAt(newEnabled, row, ViewModels.findColumn(this, "IS_ENABLED"));
      super.setValueAt(newNegated, row, ViewModels.findColumn(this, "CRITERIA_NEGATED"));
      // Modifier.NONE is stored as null; any other modifier is stored as its value().
      super.setValueAt(newModifier == Modifier.NONE ? null : newModifier.value(), row,
              ViewModels.findColumn(this, "CRITERIA_MODIFIER"));
      // New rows are always flagged, so save() keeps them.
      super.setValueAt(true, row, ViewModels.findColumn(this, "IS_MODIFIED"));
   }

   @Override
   public void updateRow(int row, String neuerWert, boolean newEnabled, boolean neuerNegated, Modifier neuerModifier)
   {
      // Only value, enabled, negated and modifier change; view name, criteria name and context
      // number stay as they were.
      super.setValueAt(neuerWert, row, ViewModels.findColumn(this, "CRITERIA_VALUE"));
      super.setValueAt(newEnabled, row, ViewModels.findColumn(this, "IS_ENABLED"));
      super.setValueAt(neuerNegated, row, ViewModels.findColumn(this, "CRITERIA_NEGATED"));
      super.setValueAt(neuerModifier == Modifier.NONE ? null : neuerModifier.value(), row,
              ViewModels.findColumn(this, "CRITERIA_MODIFIER"));
      super.setValueAt(true, row, ViewModels.findColumn(this, "IS_MODIFIED"));
   }

   @Override
   public ViewModel makeClone()
   {
      // The fields are assigned directly rather than through setters, so the clone starts with the
      // same column and row state as this model; selector descriptors come from
      // getAllSelectorDescs().
      final SimpleCriteriaSaveModel model = new SimpleCriteriaSaveModel(getViewContext());
      model.setDbi(getDbi());
      model.myColumnCount = myColumnCount;
      model.myColumnDescs = myColumnDescs;
      model.mySelectorDesc = getAllSelectorDescs();
      model.satellite = satellite;
      model.myMasterIndex = myMasterIndex;
      model.myDetailIndex = myDetailIndex;
      model.myRowCount = myRowCount;
      model.myRowMap = myRowMap;
      model.myDeleted = myDeleted;
      model.myInvalid = myInvalid;
      model.myInsertIndex = myInsertIndex;
      model.myInsertBase = myInsertBase;
      model.myValue = myValue;
      model.myDataSpace = myDataSpace;
      model.myIndexSpace = myIndexSpace;
      model.myMod = myMod;
      model.myIns = myIns;
      model.myDel = myDel;
      return model;
   }

}
