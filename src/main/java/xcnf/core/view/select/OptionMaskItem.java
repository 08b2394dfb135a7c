package xcnf.core.view.select;

import java.awt.Color;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;

import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.table.DataModel;

/**
 * Item for one search option of a select dialog (case sensitivity, interval, maximum); the
 * option is stored as a criterion named like its column, e.g. "$CASE_DIFF".
 */
final class OptionMaskItem implements MaskItem {

    private final MaskField field;

    private final ViewDescModel model;

    private final int column;

    private final JLabel label;

    OptionMaskItem(MaskField field, ViewDescModel model, int column) {
        this.field = field;
        this.model = model;
        this.column = column;
        field.setModel(model, column);
        label = new JLabel(model.getColumnDesc(column).getMaskLabel());
    }

    @Override
    public MaskField getMaskField() {
        return field;
    }

    @Override
    public void setSelectDialogPanel(SelectDialogPanel dialogPanel) {
        field.setSelectDialogPanel(dialogPanel);
    }

    @Override
    public void setEditColor(Color color) {
        field.setEditColor(color);
    }

    @Override
    public JComponent getLabel() {
        return label;
    }

    @Override
    public int getLines() {
        return field.getLines();
    }

    @Override
    public void loadValue(int row) {
        field.loadValue(row);
    }

    @Override
    public boolean isEmpty(int row) {
        return field.isEmpty(row);
    }

    @Override
    public void clearValue() {
        field.clearValue();
    }

    @Override
    public void clearItem() {
        field.clearValue();
    }

    @Override
    public int getColumn() {
        return column;
    }

    @Override
    public DataModel getDataModel() {
        return model;
    }

    @Override
    public void loadCriteria(CriteriaSaveModel csm) {
        int row = ViewModels.findRowByStringValue(csm, "CRITERIA_NAME", model.getColumnName(column));
        if (row == -1) {
            return;
        }
        String text = ViewModels.getValueAt(csm, row, "CRITERIA_VALUE", String.class);
        Object value = text == null ? null
                : model.getColumnDesc(column) instanceof ColumnDescBoolean ? Boolean.valueOf(text) : Integer.valueOf(text);
        model.setValueAt(value, 0, column);
        field.loadValue(0);
    }

    @Override
    public void saveCriteria(CriteriaSaveModel csm, long context) {
        String name = model.getColumnName(column);
        String value = Objects.toString(model.getValueAt(0, column), null);
        int row = ViewModels.findRowByStringValue(csm, "CRITERIA_NAME", name);
        if (row == -1) {
            csm.insertRow(model.getColumnDesc(column).viewName, name, context, value, true, false, Modifier.NONE);
        } else {
            csm.updateRow(row, value, true, false, Modifier.NONE);
        }
    }

    @Override
    public void setFocus() {
        field.setFocus();
    }
}
