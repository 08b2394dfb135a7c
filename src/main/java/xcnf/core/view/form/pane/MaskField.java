package xcnf.core.view.form.pane;

import java.awt.Color;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

/**
 * Field of a mask linked to one model cell; VALUE to MODIFIER index the mode values.
 */
public interface MaskField {

   /** Index for get/setMode(). */
   int VALUE = 0;
   /** Index for get/setMode(). */
   int ENABLED = 1;
   /** Index for get/setMode(). */
   int NEGATED = 2;
   /** Index for get/setMode(). */
   int MODIFIER = 3;

   /** Set this Field and all dentant Count dependent Components to new Model and Column. */
   void setModel(DataModel model, int column);

   /** Set the select dialog panel. */
   default void setSelectDialogPanel(final SelectDialogPanel dialog) {
   }

   /** Set this field in select mode. With is param you can change the behaviour of the loadValue Function. */
   void setSelectMode(boolean selectMode);

   /** Query. */
   boolean isSelectMode();

   /** Set mask color. */
   void setColor(Color color);

   /** Set mask color when edited. */
   default void setEditColor(final Color color) {
   }

   /** Get GUIComponent. */
   JComponent getComponent();

   /** Get the number of Text lines. */
   default int getLines() {
      return 1;
   }

   /** Load Value from Model into this field. */
   void loadValue(int row);

   /** Check if the field for the current Value is empty (null). */
   default boolean isEmpty(final int row) {
      // Anzeigen, ob Feld nötig ist
      return (getDataModel().isCellEditable(row, getColumn())
            && getDataModel().getValueAt(row, getColumn()) == null
            && getDataModel().isNotNull(row, getColumn()));
   }

   /** Set the Masks Background. */
   default void setBackgroundForValue(final Object value) {
      // The background is left unchanged while editing so it does not flicker over the input.
      if (isEditing()) {
         return;
      }
      final Color newColor = requireNotNullColor(value, isSelectMode())?
            XCNFSettings.getInstance().getNotNullColor() : getDataModel().getMaskColor(getRow(), getColumn());
      setColor(newColor);
   }

   /** Clear the Mask and set Default Value if possible. */
   void clearValue();

   /** Register a mouse listener to the mask field. */
   void addMaskFieldMouseListener(MouseListener listener);

   /** Define the Editor for the Mask. */
   default void setEditor(final Editor<?> editor) {
   }

   /** Get current column. */
   int getColumn();

   /** Get current row. */
   int getRow();

   /** Get current Model. */
   DataModel getDataModel();

   /** Get Selector. */
   Selector getSelector();

   /** Bind Button to this Field. */
   void setButton(AbstractButton button);

   /** Get Current Value. */
   Object getXValue();

   /** Set Current value. */
   void setXValue(Object value);

   /** Test if this field is enabled. */
   boolean isXEnabled();

   /** Test if this field is negated. */
   boolean isXNegated();

   /** Get the modifier of this field. */
   Modifier getXModifier();

   /** Set mode. */
   void setMode(boolean enabled, boolean negated, Modifier modifier);

   /** set multiple edit mode. */
   void setMultipleEdit(boolean edit);

   /** Get possible modifies for select. */
   default Modifier[] getSelectModifiers() {
      return new Modifier[] {};
   }

   /** Get possible modifiers for multiple edit. */
   default Modifier[] getMultipleEditModifiers() {
      return new Modifier[] {};
   }

   /** Check, if the mask field has to be painted with the not null color. */
   default boolean requireNotNullColor(final Object value, final boolean selectMode) {
      return fieldRequiresNotNullMarker(value)
            && isEditable()
            && !isEditing()
            && !selectMode;
   }

   /** Check, if the mask field should be painted with the not null color. */
   private boolean fieldRequiresNotNullMarker(final Object value) {
      // With alwaysShowNotNullColor set, required fields are marked even when they hold a value.
      return  (value == null || XCNFSettings.getInstance().alwaysShowNotNullColor())
            && getDataModel().isNotNull(getRow(), getColumn());
   }

   /** Set Modifier. */
   default void setModifier(final Modifier modifier) {
   }

   /** Set Focus to this Component. */
   void setFocus();

   /** Check if the mask field is editable. */
   boolean isEditable();

   /** Check if the mask field is currently in edited state. */
   boolean isEditing();

   /**
    * Request focus for the given component.
    * If the component already has the focus, the focus is first transferred
    * up the focus cycle so that it is requested anew.
    * @param component component that should get the focus
    */
   static void requestEditFocusFor(final JComponent component) {
      // Moving focus away first makes focus gained fire again for a component that already has it.
      if (component.hasFocus()) {
         component.transferFocusUpCycle();
      }
      component.requestFocusInWindow();
   }

}
