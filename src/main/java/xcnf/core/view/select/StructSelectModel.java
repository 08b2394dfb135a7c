/*
 * Presents the public fields of one complex select value as a one-row table. The constructor reads
 * the select value from the select model's edit descriptor for a column, collects its public
 * fields by reflection, and builds one edit descriptor per field from the field's type. Reads and
 * writes go through reflection on that same select value object, and a write that changes a value
 * marks the owning select model modified. Editing state, modification and confirm are delegated to
 * the select model, and setEditors can later attach editor factories to columns found by field
 * name.
 */
package xcnf.core.view.select;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescLong;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.model.AbstractViewTableModel;
import xcnf.core.view.table.DataModel;

/**
 * Single-row table model exposing the public fields of a complex select value as columns.
 */
public class StructSelectModel extends AbstractViewTableModel implements DataModel
{
   private static final long serialVersionUID = 1L;

   private static final Logger LOGGER = LoggerFactory.getLogger(StructSelectModel.class);

   /**
    * Integer-like primitive and wrapper types share one column mapping in makeEditDesc.
    */
   private static final Set<Class<?>> INTEGER_FIELD_TYPES = Set.of(int.class, Integer.class, short.class, Short.class, byte.class, Byte.class);

   /**
    * Pairs a field name with a criteria name and an optional editor factory type and parameters;
    * the two-argument of() leaves the editor parts null.
    */
   public static record FieldConfig(String attribute, String critName, String editorTypeFactory, String editorParams)
   {
      public static FieldConfig of(String attribute, String critName)
      {
         return new FieldConfig(attribute, critName, null, null);
      }

      public static FieldConfig of(String attribute, String critName, String editorTypeFactory, String editorParams)
      {
         return new FieldConfig(attribute, critName, editorTypeFactory, editorParams);
      }
   }

   // das zugehoerige SelectModel
   protected SelectModel selectModel;
   private boolean editable = true;
   private transient EditDesc baseDesc;
   /**
    * Array of Field for complex SelectValues.
    */
   protected transient Field[] baseSelectValueFields;
   /**
    * Array of EditDesc for complex SelectValues.
    */
   protected transient EditDesc[] editDescs;

   /**
    * Leaves the field and descriptor arrays unset; the public constructor fills them.
    */
   StructSelectModel(SelectModel selectModel)
   {
      this.selectModel = Objects.requireNonNull(selectModel);
   }

   public StructSelectModel(SelectModel selectModel, int columnIndex)
   {
      this(selectModel);
      baseDesc = selectModel.getEditDesc(columnIndex);
      // Columns follow the order of getFields(), which includes inherited public fields and which
      // Java does not guarantee to be sorted.
      baseSelectValueFields = baseDesc.getSelectValue().getClass().getFields();
      editDescs = new EditDesc[baseSelectValueFields.length];
      for (int i = 0; i < baseSelectValueFields.length; i++) {
         editDescs[i] = makeEditDesc(baseSelectValueFields[i]);
      }
   }

   @Override
   public ViewContext getViewContext()
   {
      return selectModel.getViewContext();
   }

   private static EditDesc makeEditDesc(Field field)
   {
      EditDesc editDesc;
      Class<?> clazz = field.getType();
      // Integer-like fields ending in "KeyList" become key lists; long, boolean and Date fields
      // get their own descriptors; everything else is a string. For example, a Date field
      // "validBis" gets setDateBis(true) because its name contains "Bis".
      if (INTEGER_FIELD_TYPES.contains(clazz)) {
         if (field.getName().endsWith("KeyList")) {
            editDesc = new ColumnDescKeylist<>(field.getName());
         } else {
            editDesc = new ColumnDescInteger(field.getName());
         }
      } else if (long.class.equals(clazz) || Long.class.equals(clazz)) {
         editDesc = new ColumnDescLong(field.getName());
      } else if (boolean.class.equals(clazz) || Boolean.class.equals(clazz)) {
         editDesc = new ColumnDescBoolean(field.getName());
      } else if (Date.class.equals(clazz)) {
         editDesc = new ColumnDescDate(field.getName());
         if (field.getName().indexOf("Bis") != -1) {
            ((ColumnDescDate) editDesc).setDateBis(true);
         }
      } else {
         editDesc = new ColumnDescString(field.getName());
      }
      // Every descriptor gets precision 22 and size 1024, whatever its type.
      editDesc.setDataPrecision(22);
      editDesc.setDataSize(1024);
      return editDesc;
   }

   void setEditors(FieldConfig[] fieldConfigs)
   {
      for (final FieldConfig fieldConfig : fieldConfigs) {
         if (fieldConfig.attribute() != null) {
            // Configs with a null attribute are skipped; an unknown attribute reports an error and
            // the loop goes on with the next config; critName is not used here.
            int col = findColumn(fieldConfig.attribute());
            if (col == -1) {
               Global.err(getViewContext(), "can't find column " + fieldConfig.attribute());
            } else {
               EditDesc editDesc = getEditDesc(col);
               editDesc.editorFactoryType = fieldConfig.editorTypeFactory();
               editDesc.editorFactoryParams = fieldConfig.editorParams();
               // For KeyList columns the editor parameters also become the type parameters and are
               // parsed right away.
               if (fieldConfig.attribute().endsWith("KeyList") && editDesc instanceof AbstractColumnDesc) {
                  ((AbstractColumnDesc) editDesc).typeParams = editDesc.editorFactoryParams;
                  ((AbstractColumnDesc) editDesc).parseParams();
               }
            }
         }
      }
   }

   @Override
   public final int getRowCount()
   {
      return 1;
   }

   @Override
   public final int getColumnCount()
   {
      return baseSelectValueFields.length;
   }

   @Override
   public final Class<?> getColumnClass(int columnIndex)
   {
      return editDescs[columnIndex].getColumnClass();
   }

   @Override
   public final String getColumnName(int columnIndex)
   {
      return editDescs[columnIndex] != null ? editDescs[columnIndex].getColumnName() : "";
   }

   @Override
   public final void setEditable(boolean editable)
   {
      this.editable = editable;
   }

   @Override
   public final boolean isCellEditable(int rowIndex, int columnIndex)
   {
      return editable;
   }

   @Override
   public void setValueAt(Object value, int rowIndex, int columnIndex)
   {
      // Row 0 writes the field at columnIndex and row 1 the field after it; for example
      // setValueAt(v, 1, 2) writes field 3. All other rows are ignored.
      switch (rowIndex) {
         case 0 -> setValue(value, columnIndex);
         case 1 -> setValue(value, columnIndex + 1);
         default -> { /* ignore */ }
      }
   }

   private void setValue(Object value, int columnIndex)
   {
      Object oldValue = getValue(columnIndex);
      // An unchanged value skips the write, so the select model is not marked modified.
      if (!Objects.equals(oldValue, value)) {
         Field field = baseSelectValueFields[columnIndex];
         try {
            field.set(baseDesc.getSelectValue(), value);
            selectModel.setModified(true);
         } catch (IllegalArgumentException | IllegalAccessException exc) {
            Loggers.logHandledThrowable(LOGGER, exc);
            // A null that reflection rejects, as with a primitive field, is retried as 0L; if that
            // also fails, as for an int field, or the value was non-null, an error dialog is
            // shown.
            if (value == null) {
               try {
                  field.set(baseDesc.getSelectValue(), 0L);
               } catch (IllegalArgumentException | IllegalAccessException innerExc) {
                  showSetValueErrorDialog(field.getName(), innerExc);
               }
            } else {
               showSetValueErrorDialog(field.getName(), exc);
            }
         }
      }
   }

   private void showSetValueErrorDialog(String fieldName, Exception exc)
   {
      Global.err(getViewContext(), "can't set value for field " + fieldName + " of select value", exc);
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex)
   {
      // Rows 0 and 1 map to fields as in setValueAt; row 2 always reads false, row 3
      // Modifier.NONE, and any other row null.
      return switch (rowIndex) {
         case 0 -> getValue(columnIndex);
         case 1 -> getValue(columnIndex + 1);
         case 2 -> false;
         case 3 -> Modifier.NONE;
         default -> null;
      };
   }

   private Object getValue(int columnIndex)
   {
      Field field = baseSelectValueFields[columnIndex];
      try {
         return field.get(baseDesc.getSelectValue());
      } catch (IllegalArgumentException | IllegalAccessException exc) {
         // A failed read is reported and yields null.
         Global.err(getViewContext(), "can't get value from field " + field.getName() + " of select value", exc);
         return null;
      }
   }

   /**
    * get the edit descriptor of the specified column.
    *
    * @param columnIndex column index
    * @return edit descriptor of the column
    */
   @Override
   public final EditDesc getEditDesc(int columnIndex)
   {
      return editDescs[columnIndex];
   }

   @Override
   public final void setEditing(boolean isEditing, boolean forceChange)
   {
      selectModel.setEditing(isEditing, forceChange);
   }

   @Override
   public final boolean isModified()
   {
      return selectModel.isModified();
   }

   @Override
   public final void confirm(Consumer<Void> executeBeforeFire)
   {
      selectModel.confirm(executeBeforeFire);
   }

   @Override
   public final String checkValueAt(Object value, int row, int column)
   {
      // No per-cell check message and no not-null rule apply to this model.
      return null;
   }

   @Override
   public final boolean isNotNull(int row, int column)
   {
      return false;
   }

   @Override
   public final Object checkValue(Object value, int row, int column) throws Exception
   {
      // The value is checked by the column's descriptor when one exists within range; otherwise it
      // passes through unchanged.
      if (editDescs != null && column < editDescs.length && editDescs[column] != null) {
         return editDescs[column].checkValue(value, this, row);
      }
      return value;
   }

   @Override
   public Color getTableColor(int row, int column)
   {
      // Colours, alignment and switch column are fixed: no table colour, the enabled mask colour,
      // alignment 0, and no switch column (-1).
      return XcnfRenderer.NONE_COLOR;
   }

   @Override
   public Color getMaskColor(int row, int column)
   {
      return XCNFSettings.getInstance().getEnabledColor();
   }

   @Override
   public int getAlignment(int column)
   {
      return 0;
   }

   @Override
   public void setSwitchColumn(int index, Color color)
   {
      // do nothing
   }

   @Override
   public int getSwitchColumn()
   {
      return -1;
   }
}
