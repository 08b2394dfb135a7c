/*
 * Text editor factory for date columns. In select mode it keeps the typed text as is; otherwise it
 * parses the held value through the column's edit descriptor. When the descriptor is a
 * ColumnDescDate, the initial edit text and the old value shown in error dialogs both come from
 * its valueForEdit conversion of the model value.
 */
package xcnf.core.view.column.editor;

import java.awt.Component;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.form.pane.MaskField;

public class LegacyDateEditor<T extends MaskField> extends AbstractBasicTextEditorFactory<T> {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(LegacyDateEditor.class);

  /**
   * Parameters are ignored, so the edit descriptor alone decides parsing and rendering.
   */
  @Override
  public void parseParams(final String params) {
    // do nothing
  }

  @Override
  protected void updateValue() {
    if (this.isSelectMode) {
      this.myValue = this.textField.getText();
    } else {
      try {
        // A parse failure is logged and leaves the value null instead of being thrown to the
        // caller.
        this.myValue = getEditDesc().parseValue(this.myValue);
      } catch (final ParseException masked) {
        Loggers.logMaskedThrowable(logger, masked);
        this.myValue = null;
      }
    }
  }

  /*
   * Returns the initial value to edit.
   */
  @Override
  protected String getTextToEdit() {
    final EditDesc editDesc = this.myModel.getEditDesc(this.myColumn);
    if (editDesc instanceof ColumnDescDate) {
      return ((ColumnDescDate) editDesc).valueForEdit(this.myModel.getValueAt(this.myRow, this.myColumn));
    }
    // Other descriptors render the currently held value rather than re-reading the model.
    return editDesc.getRenderedValue(this.myModel, this.myRow, this.myValue);
  }

  @Override
  public int showErr(final String errMsg, final Component component) {
    final EditDesc editDesc = this.myModel.getEditDesc(this.myColumn);
    Object oldValue;
    if (editDesc instanceof ColumnDescDate) {
      final ColumnDescDate columnDesc = (ColumnDescDate) editDesc;
      oldValue = columnDesc.valueForEdit(this.myModel.getValueAt(this.myRow, this.myColumn));
    } else {
      oldValue = this.myModel.getValueAt(this.myRow, this.myColumn);
    }
    return Editors.showErr(component, errMsg, this.myTable, this.myRow, this.myColumn, oldValue, getNewValue(), this.largeText);
  }

}
