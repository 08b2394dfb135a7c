/*
 * Substitutes for a mask item whose column is missing from the model. It owns only the column name
 * and a starred label. Every MaskItem call other than getLabel is forwarded unchanged to an
 * EmptyMaskItem built from the same model and column.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * Stands in for a mask item whose column the data model lacks; it keeps the column name so that
 * the layout keeps the element, and shows the name as its label.
 */
final class RdEmptyMaskItem implements MaskItem {

	/**
	 * Kept here because the model has no such column to name; it lets the layout keep the element.
	 */
	private final String columnName;
	private final EmptyMaskItem item;
	private final JLabel label;

	RdEmptyMaskItem(String columnName, DataModel model, int column) {
		this.columnName = columnName;
		item = new EmptyMaskItem(model, column);
		// For column NAME the label reads "** NAME **". It is built once, and every getLabel call
		// returns the same instance.
		label = new JLabel("** " + columnName + " **");
	}

	/**
	 * RdMiLabel reads this for the tool tip of such items instead of asking the model for the
	 * column's edit description.
	 */
	String getColumnName() {
		return columnName;
	}

	@Override
	public JComponent getLabel() {
		return label;
	}

	@Override
	public MaskField getMaskField() {
		// Field, values, criteria and focus all come from the wrapped EmptyMaskItem, so this class
		// adds no behaviour of its own there.
		return item.getMaskField();
	}

	@Override
	public void setSelectDialogPanel(SelectDialogPanel dialogPanel) {
		item.setSelectDialogPanel(dialogPanel);
	}

	@Override
	public void setEditColor(Color color) {
		item.setEditColor(color);
	}

	@Override
	public int getLines() {
		return item.getLines();
	}

	@Override
	public void loadValue(int row) {
		item.loadValue(row);
	}

	@Override
	public boolean isEmpty(int row) {
		return item.isEmpty(row);
	}

	@Override
	public void clearValue() {
		item.clearValue();
	}

	@Override
	public void clearItem() {
		item.clearItem();
	}

	@Override
	public int getColumn() {
		return item.getColumn();
	}

	@Override
	public DataModel getDataModel() {
		return item.getDataModel();
	}

	@Override
	public void loadCriteria(CriteriaSaveModel csm) {
		item.loadCriteria(csm);
	}

	@Override
	public void saveCriteria(CriteriaSaveModel csm, long context) {
		item.saveCriteria(csm, context);
	}

	@Override
	public void setFocus() {
		item.setFocus();
	}
}
