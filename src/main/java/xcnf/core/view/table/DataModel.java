package xcnf.core.view.table;

import java.awt.Color;
import java.util.Optional;
import java.util.function.Consumer;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;

/**
 * A table model with the column descriptions, checks and colours that tables and masks of a view
 * need to show and edit its data.
 */
public interface DataModel extends ExtendedTableModel {

  ViewContext getViewContext();

  void setEditable(boolean editable);

  /**
   * @return the description of the column used to edit and render its values
   */
  EditDesc getEditDesc(int columnIndex);

  /**
   * @param editing whether a row is being edited
   * @param fire whether listeners are told of the change
   */
  void setEditing(boolean editing, boolean fire);

  /**
   * @return whether any data of the model has been changed and not yet saved
   */
  boolean isModified();

  /**
   * Confirms the edited values and ends the edit mode; the consumer runs before listeners are
   * told.
   */
  void confirm(Consumer<Void> onConfirmBeforeFire);

  /**
   * Confirms the edited values and ends the edit mode.
   */
  default void confirm() {
    // The empty consumer makes this the plain confirm: nothing runs before the listeners are told.
    confirm(unused -> {
    });
  }

  /**
   * @return an error message if the value may not be set into the cell, else null
   */
  String checkValueAt(Object value, int rowIndex, int columnIndex);

  boolean isNotNull(int rowIndex, int columnIndex);

  /**
   * Checks and converts a value entered by the user.
   *
   * @return the value to store
   * @throws Exception if the value is rejected
   */
  Object checkValue(Object value, int rowIndex, int columnIndex) throws Exception;

  /**
   * Colour of the cell as shown in a table; getMaskColor gives it for masks.
   */
  Color getTableColor(int rowIndex, int columnIndex);

  Color getMaskColor(int rowIndex, int columnIndex);

  /**
   * @return the foreground colour of the cell, empty for the default
   */
  default Optional<Color> getForegroundColor(int rowIndex, int columnIndex) {
    // Empty by default, so a model overrides this only for cells with a foreground of their own.
    return Optional.empty();
  }

  int getAlignment(int columnIndex);

  /**
   * Rows are coloured alternately each time the value of the switch column changes.
   */
  void setSwitchColumn(int column, Color color);

  int getSwitchColumn();
}
