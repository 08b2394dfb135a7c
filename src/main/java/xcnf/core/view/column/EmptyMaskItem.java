/*
 * Acts as a placeholder mask item that separates parts of a mask: it shows an empty panel as its
 * label and an EmptyMaskField as its field. Loading, clearing, colouring and criteria calls do
 * nothing, and it reports one line and a non-empty value for every row. Only focus requests act,
 * and they go to the field's component.
 */
package xcnf.core.view.column;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

import xcnf.core.view.column.field.EmptyMaskField;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * Mask item used to separate parts of the mask, e.g. as a 'dummy' label.
 *
 */
public final class EmptyMaskItem implements MaskItem {

    private final DataModel myModel;
    private final int myColumnIndex;
    private final JPanel myLabel = new JPanel();
    private final EmptyMaskField myField = new EmptyMaskField();

    public EmptyMaskItem(DataModel model, int columnIndex) {
        myModel = model;
        myColumnIndex = columnIndex;
    }

    public EmptyMaskItem(DataModel model) {
        // A column index of -1 marks an item not bound to any model column.
        this(model, -1);
    }

    @Override
    public MaskField getMaskField() {
        return myField;
    }

    @Override
    public void setSelectDialogPanel(SelectDialogPanel dialogPanel) {
        // nothing happens
    }

    @Override
    public void setEditColor(Color color) {
        // nothing to do
    }

    @Override
    public JComponent getLabel() {
        return myLabel;
    }

    @Override
    public int getLines() {
        // Always takes one line of the mask layout.
        return 1;
    }

    @Override
    public void loadValue(int row) {
        // nothing to do
    }

    @Override
    public boolean isEmpty(int row) {
        // Reports a value for every row, so the item is never treated as empty.
        return false;
    }

    @Override
    public void clearValue() {
        // nothing to do
    }

    @Override
    public void clearItem() {
        // nothing to do
    }

    @Override
    public int getColumn() {
        return myColumnIndex;
    }

    @Override
    public DataModel getDataModel() {
        return myModel;
    }

    @Override
    public void loadCriteria(CriteriaSaveModel csm) {
        // nothing to do
    }

    @Override
    public void saveCriteria(CriteriaSaveModel csm, long context) {
        // nothing to do
    }

    @Override
    public void setFocus() {
        // Focus goes through the shared MaskField helper, applied to the field's component rather
        // than to the label panel.
        MaskField.requestEditFocusFor(myField.getComponent());
    }
}
